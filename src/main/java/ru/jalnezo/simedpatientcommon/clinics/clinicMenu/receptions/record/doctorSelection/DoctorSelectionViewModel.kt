/*
 * Holds the doctor and branch lists for booking a reception, each with a loading flag and an error
 * message, exposed to the UI as read-only StateFlows. loadDoctors and loadBranches each raise
 * their loading flag and clear their error, then fetch in a coroutine from getScope(). When a
 * worker is given, they narrow the results to that worker's ids, and they lower the flag in
 * finally, so it drops on success and on failure. reset returns all six flows to their starting
 * values.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.doctorSelection

import android.app.Application
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class DoctorSelectionViewModel(application: Application) : BaseViewModel(application) {

    // StateFlow с данными для UI
    private val _doctors = MutableStateFlow<List<DoctorModel>>(emptyList())
    /**
     * Loading flags start as true, so the UI shows loading until a load finishes or
     * setBranchesNoData is called.
     */
    private val _isDoctorsLoading = MutableStateFlow(true)
    private val _doctorsError = MutableStateFlow<String?>(null)

    private val _branches = MutableStateFlow<List<BranchReceptionRecordModel>>(emptyList())
    private val _isBranchesLoading = MutableStateFlow(true)
    private val _branchesError = MutableStateFlow<String?>(null)

    /**
     * A pseudo-branch with id 0 that loadBranches puts at the head of the list.
     */
    private val ANY_BRANCH = BranchReceptionRecordModel().apply { id = 0; name = "Любая" }

    // Публичные StateFlow
    val doctors: StateFlow<List<DoctorModel>> = _doctors.asStateFlow()
    val isDoctorsLoading: StateFlow<Boolean> = _isDoctorsLoading.asStateFlow()
    val doctorsError: StateFlow<String?> = _doctorsError.asStateFlow()

    val branches: StateFlow<List<BranchReceptionRecordModel>> = _branches.asStateFlow()
    val isBranchesLoading: StateFlow<Boolean> = _isBranchesLoading.asStateFlow()
    val branchesError: StateFlow<String?> = _branchesError.asStateFlow()

    // Разрешена ли запись в любой филиал (настройка AllowRecordForAllClinic)
    private val allowAnyBranch = SettingsManager.getBooleanOption(application, getMedorgId(), SettingType.AllowRecordForAllClinic,true)

    /**
     * Restores the same values the fields are created with.
     */
    fun reset() {
        _doctors.value = emptyList()
        _isDoctorsLoading.value = true
        _doctorsError.value = null

        _branches.value = emptyList()
        _isBranchesLoading.value = true
        _branchesError.value = null
    }

    fun loadDoctors(clinicId: Int, branchId: Int, receptionKind:Int, serviceKind:Int, worker: WorkerReceptionRecordModel? = null) {
        _isDoctorsLoading.value = true
        _doctorsError.value = null

        getScope().launch {
            try {
                val allDoctors = getService().getSpecialities(clinicId, branchId, receptionKind, serviceKind)

                // With a worker, the result follows the order of worker.DOCT_IDs and skips ids
                // that have no fetched doctor. For example, DOCT_IDs [7, 3, 9] with doctors 3 and
                // 7 fetched gives [7, 3].
                val filteredDoctors = if (worker != null) {
                    worker.DOCT_IDs.mapNotNull { doctorId ->
                        allDoctors.find { it.id == doctorId }
                    }
                } else {
                    allDoctors
                }

                _doctors.value = filteredDoctors

            } catch (ex: Exception) {
                _doctorsError.value = ex.message

                _branchesError.value = ""
            } finally {
                _isDoctorsLoading.value = false
            }
        }
    }

    fun loadBranches(clinicId: Int, doctorId: Int, receptionKind: Int, worker: WorkerReceptionRecordModel? = null) {
        _isBranchesLoading.value = true
        _branchesError.value = null

        getScope().launch {
            try {
                val allBranches = getService().getBranchesForDoctor(clinicId, doctorId, receptionKind)

                val filteredBranches = if (worker != null) {
                    // Branch ids for the worker come from the local database, not the service, and
                    // their order sets the order of the result.
                    val workerBranches = getDb().getWorkerBranch(worker.id)
                    workerBranches.mapNotNull { branchId ->
                        allBranches.find { it.id == branchId }
                    }
                } else {
                    allBranches
                }

                // "Any" is offered only when there is a real choice. Two branches with the setting
                // on give [Любая, b1, b2], while a single branch is shown alone.
                if (allowAnyBranch && filteredBranches.size > 1) {
                    _branches.value = listOf(ANY_BRANCH) + filteredBranches
                } else {
                    _branches.value = filteredBranches
                }

            } catch (ex: Exception) {
                _branchesError.value = ex.message
            } finally {
                _isBranchesLoading.value = false
            }
        }
    }

    /**
     * Ends the branch loading state without changing the list or the error.
     */
    fun setBranchesNoData() {
        _isBranchesLoading.value = false
    }
}
