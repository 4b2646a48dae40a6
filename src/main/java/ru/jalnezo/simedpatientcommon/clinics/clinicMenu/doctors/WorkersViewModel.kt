/*
 * Holds a clinic's workers, its specialities and the user's selection, and exposes them as
 * read-only state flows. update first loads specialities from the local db. It then starts two
 * concurrent loads: updateWorkers shows cached workers and replaces them with the server's list,
 * and updateDoctors replaces the specialities with the server's list. Every change to the workers
 * or to the selected speciality passes through updateFilter, which rebuilds filteredWorkers. Load
 * failures set isUpdateFailed, and both loading flags are cleared in finally blocks.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import android.app.Application
import android.util.Log

import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import ru.jalnezo.simedpatientcommon.core.api.requests.MedorgInfoRequest
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class WorkersViewModel(application: Application) : BaseViewModel(application) {

    private val TAG : String = "WorkersViewModel"
    /**
     * Catch-all entry with id 0. It is prepended to every doctors list, and because its id is not
     * positive, updateFilter shows all workers while it is selected.
     */
    private val ALL_DOCTORS = DoctorModel(0, "Все специальности", true)

    private val _error = MutableStateFlow<String?>(null)
    val error = _error.asStateFlow()

    private val _workers = MutableStateFlow<List<WorkerDataModel>>(emptyList())
    val workers = _workers.asStateFlow()

    private val _filteredWorkers = MutableStateFlow<List<WorkerDataModel>>(emptyList())
    val filteredWorkers = _filteredWorkers.asStateFlow()

    private val _doctors = MutableStateFlow<List<DoctorModel>>(listOf(ALL_DOCTORS))
    val doctors = _doctors.asStateFlow()

    /**
     * Stored apart from _selectedDoctor, so an id not yet present in the list can be resolved
     * later by updateSelectedDoctor after specialities reload.
     */
    private val _selectedDoctorId = MutableStateFlow(ALL_DOCTORS.id)

    private val _selectedDoctor = MutableStateFlow(ALL_DOCTORS)
    val selectedDoctor = _selectedDoctor.asStateFlow()

    private val _isWorkersLoading = MutableStateFlow(true)
    val isWorkersLoading = _isWorkersLoading.asStateFlow()

    private val _isDoctorsLoading = MutableStateFlow(true)
    val isDoctorsLoading = _isDoctorsLoading.asStateFlow()

    private val _isUpdateFailed = MutableStateFlow(false)
    val isUpdateFailed = _isUpdateFailed.asStateFlow()

    private val _selectedWorker = MutableStateFlow<WorkerDataModel?>(null)
    val selectedWorker = _selectedWorker.asStateFlow()

    fun setSelectedWorker(worker: WorkerDataModel?) {
        _selectedWorker.value = worker
    }

    /**
     * When the id is not in the current list, only the id is stored. The selected doctor and the
     * filter stay unchanged until a reload finds it.
     */
    fun setSelectedDoctorId(doctorId: Int) {
        _selectedDoctorId.value = doctorId
        val doctor = _doctors.value.find { it.id == doctorId }
        if(doctor != null) {
            _selectedDoctor.value = doctor
            updateFilter()
        }
    }

    /**
     * Returns to the catch-all entry and clears the worker selection and error flags. The loaded
     * workers and doctors lists are kept.
     */
    fun reset() {
        _selectedWorker.value = null
        _selectedDoctor.value = ALL_DOCTORS
        _selectedDoctorId.value = ALL_DOCTORS.id
        _error.value = null
        _isUpdateFailed.value = false
        updateFilter()

    }

    fun resetUpdateFailed(){
        _isUpdateFailed.value = false
    }

    private fun updateSelectedDoctor(){
        // A non-positive id leaves _selectedDoctor as it is. This method does not refilter the
        // workers.
        if(_selectedDoctorId.value <= 0) {
            return
        }

        val doctor = _doctors.value.find { it.id == _selectedDoctorId.value }
        if(doctor != null) {
            _selectedDoctor.value = doctor
        }
    }

    fun update(medorgBranchId: Int) {
        try {
            // Cached specialities appear before the network call. If the db read fails, only the
            // catch-all entry remains.
            _doctors.value = listOf(ALL_DOCTORS) + db.getDoctors()
            updateSelectedDoctor()
        } catch (_: Exception) {
            _doctors.value = listOf(ALL_DOCTORS)
        }
        _isWorkersLoading.value = true
        _isDoctorsLoading.value = true

        // Both child loads run in parallel, and joinAll waits for both of them. Each child catches
        // its own exceptions, so this catch only sees errors that escape them.
        scope.launch {
            try {
                listOf(
                    launch { updateWorkers(medorgBranchId) },
                    launch { updateDoctors(medorgBranchId) }
                ).joinAll()
            }
            catch (e: Exception) {
                Log.e(TAG, "Failed to update state: $e")
                _error.value = "Невозможно загрузить данные: $e"
            }
            finally {
                _isDoctorsLoading.value = false
                _isWorkersLoading.value = false
            }
        }
    }

    private suspend fun updateWorkers(medorgBranchId: Int) {
        try {
            // Branch id 0 reads every worker from the db; any other id reads only that branch's
            // workers.
            _workers.value = if (medorgBranchId == 0) db.getWorker() else db.getWorkerBranchForBranch(
                medorgBranchId
            )
            updateFilter()
            // Cleared after the cache load, so the cached list is shown while the network request
            // runs.
            _isWorkersLoading.value = false
            val medorgInfoRequest = MedorgInfoRequest(medorgId, medorgBranchId)

            val response = service.getWorkers(medorgInfoRequest)
            // Only workers that have at least one speciality are kept
            _workers.value = response.workers.filter { it -> it.doctors?.isNotEmpty() == true }
            updateFilter()
        } catch (_: Exception) {
            _isUpdateFailed.value = true
        } finally {
            _isWorkersLoading.value = false
        }
    }

    private suspend fun updateDoctors(medorgBranchId: Int) {
        try {
            val doctors = service.getSpecialities(medorgId, medorgBranchId)
            // Replaces the db-based list, keeping the catch-all entry first.
            _doctors.value = listOf(ALL_DOCTORS) + doctors
            _isDoctorsLoading.value = false
            updateSelectedDoctor()
        } catch (_: Exception) {
            _isUpdateFailed.value = true
        } finally {
            _isDoctorsLoading.value = false
        }
    }

    private fun updateFilter() {
        // For example, with speciality id 5 selected, only workers whose doctors list contains
        // that DoctorModel are kept; with id 0, all workers are kept. Either result is then sorted
        // by GetFIO.
        val workers = if (_selectedDoctor.value.id > 0) {
            _workers.value.filter {
                it.doctors.contains(
                    _selectedDoctor.value
                )
            }
        } else _workers.value

        _filteredWorkers.value = workers.sortedBy { it.GetFIO() }
    }
}
