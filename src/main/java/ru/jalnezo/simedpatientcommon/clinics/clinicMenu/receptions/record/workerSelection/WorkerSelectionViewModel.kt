/*
 * Holds the state for picking a branch and then a worker for a doctor's reception, and exposes it
 * to observers as read-only StateFlows. loadBranches and loadWorkers each reset their own error,
 * raise their own loading flag, fetch through the inherited service inside the inherited scope,
 * and lower the flag in finally whether the call succeeded or threw. Branch state and worker state
 * are kept apart, so each load changes only its own list, flag and error. When clinicId is null,
 * getMedorgId() supplies the organisation id.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.workerSelection

import android.app.Application

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection.BranchReceptionRecordModel
import ru.jalnezo.simedpatientcommon.core.api.responses.GetAllMedicForServiceRequest
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class WorkerSelectionViewModel(application: Application) : BaseViewModel(application) {
    /**
     * A single shared synthetic entry with id 0, reused each time branches are loaded.
     */
    private val ANY_BRANCH = BranchReceptionRecordModel().apply {
        id = 0
        name = "Любая"
    }

    private val _workers = MutableStateFlow<List<WorkerDataModel>>(listOf())
    private val _branches = MutableStateFlow<List<BranchReceptionRecordModel>>(listOf())
    /**
     * Both loading flags start true, so observers see a loading state before the first load runs.
     */
    private val _isWorkersLoading = MutableStateFlow(true)
    private val _isBranchesLoading = MutableStateFlow(true)
    private val _error = MutableStateFlow<String?>(null)
    private val _branchesError = MutableStateFlow<String?>(null)

    val workers: StateFlow<List<WorkerDataModel>> = _workers.asStateFlow()
    val branches: StateFlow<List<BranchReceptionRecordModel>> = _branches.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val branchesError: StateFlow<String?> = _branchesError.asStateFlow()
    val isWorkersLoading: StateFlow<Boolean> = _isWorkersLoading.asStateFlow()
    val isBranchesLoading: StateFlow<Boolean> = _isBranchesLoading.asStateFlow()

    fun loadBranches(
        clinicId: Int?,
        doctorId: Int,
        receptionKind: Int,
    ) {
        _isBranchesLoading.value = true
        _branchesError.value = null

        scope.launch {
            try {
                val result = service.getBranchesForDoctor(
                    medorgId = clinicId ?: getMedorgId(),
                    doctorId = doctorId,
                    receptionKind = receptionKind,
                )

                // The "any branch" choice is offered only when there is more than one branch
                _branches.value = if (result.count() > 1)
                    // Example: two branches returned give three entries, with ANY_BRANCH first;
                    // one or zero branches are published unchanged.
                    listOf(ANY_BRANCH) + result
                else
                    result
            } catch (e: Exception) {
                // On failure only the error is set, so the previously published branch list stays
                // in place.
                _branchesError.value = e.message
            } finally {
                _isBranchesLoading.value = false
            }
        }
    }

    fun loadWorkers(
        clinicId: Int?,
        branchId: Int,
        doctorId: Int,
        receptionKind: Int,
        services: List<Int>? = null,
    ) {
        _isWorkersLoading.value = true
        _error.value = null

        scope.launch {
            try {
              // Both a null and an empty services list take the clinic-wide query, so listOf()
              // behaves like null.
              val result = when {
                  services.isNullOrEmpty() -> service.getWorkersInClinic(
                      medorgId = clinicId ?: getMedorgId(),
                      doctorId = doctorId,
                      receptionKind = receptionKind,
                      branchId = branchId,
                  )
                  else -> service.getWorkersForService(
                      request = GetAllMedicForServiceRequest(
                          medorgId = clinicId ?: getMedorgId(),
                          doctId = doctorId,
                          receptionKind = receptionKind,
                          branchId = branchId,
                          services = services,
                      )
                  )
              }

                // Each worker is mapped with the same organisation id that was sent in the
                // request.
                _workers.value = result.map { WorkerMapper.httpToModel(it, clinicId ?: getMedorgId()) }
            } catch (e: Exception) {
                // As with branches, a failed load keeps the previous worker list and only
                // publishes the message.
                _error.value = e.message
            } finally {
                _isWorkersLoading.value = false
            }
        }
    }


    /**
     * Returns every flow to its construction state, including both loading flags set back to true.
     */
    fun reset() {
        _isWorkersLoading.value = true
        _workers.value = listOf()
        _error.value = null
        _branches.value = listOf()
        _isBranchesLoading.value = true
        _branchesError.value = null
    }

}
