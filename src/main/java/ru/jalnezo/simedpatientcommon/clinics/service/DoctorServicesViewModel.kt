/*
 * Holds the state for choosing a doctor's service: the doctor and branch, the doctor's service
 * list, a text filter over it, and loading and error flags, exposed as read-only state flows.
 * setSelectedDoctor triggers update, which fills the list and then refilters it. Filter text
 * changes are debounced on a separate IO scope and go through the same updateFilter step.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class DoctorServicesViewModel(application: Application): BaseViewModel(application) {
    private val _selectedDoctor: MutableStateFlow<DoctorModel?> = MutableStateFlow(null)
    private val _selectedService: MutableStateFlow<ServiceModel?> = MutableStateFlow(null)
    private val _branchId: MutableStateFlow<Int> = MutableStateFlow(0)
    private val _services: MutableStateFlow<List<ServiceModel>> = MutableStateFlow(emptyList())
    private val _filteredServices: MutableStateFlow<List<ServiceModel>> = MutableStateFlow(emptyList())

    private val _filter: MutableStateFlow<String> = MutableStateFlow("")
    /**
     * Lives until onCleared cancels it; the debounced filter collector runs on it.
     */
    private val _filterScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Starts true, so observers see loading until the first update ends.
     */
    private val _isLoading: MutableStateFlow<Boolean> = MutableStateFlow(true)
    private val _error: MutableStateFlow<String?> = MutableStateFlow(null)

    val selectedDoctor: StateFlow<DoctorModel?> = _selectedDoctor.asStateFlow()
    val selectedService: StateFlow<ServiceModel?> = _selectedService.asStateFlow()
    val branchId: StateFlow<Int> = _branchId.asStateFlow()
    val services: StateFlow<List<ServiceModel>> = _services.asStateFlow()
    val filter: StateFlow<String> = _filter.asStateFlow()
    val filteredServices: StateFlow<List<ServiceModel>> = _filteredServices.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        _filterScope.launch {
            // collectLatest drops a running pass when newer text arrives, so typing "ca" then
            // "car" within 250 ms gives one pass with "car".
            _filter.debounce(250).collectLatest { filter ->
                updateFilter(filter)
            }
        }
    }

    override fun onCleared() {
        _filterScope.cancel()
        super.onCleared()
    }

    /**
     * Branch is written first because update reads branchId.value for the server request.
     */
    fun setSelectedDoctor(doctor: DoctorModel, branchId: Int) {
        _branchId.value = branchId
        _selectedDoctor.value = doctor
        update()
    }

    fun setSelectedService(service: ServiceModel) {
        _selectedService.value = service
    }

    fun setFilter(text: String) {
        _filter.value = text
    }

    /**
     * Keeps the selected doctor, service and branch; clearing the filter also feeds the debounced
     * collector.
     */
    fun reset() {
        _services.value = emptyList()
        _filteredServices.value = emptyList()
        _filter.value = ""
        _error.value = null
    }

    fun resetError() {
        _error.value = null
    }

    fun update() {
        _isLoading.value = true
        _error.value = null
        scope.launch {
            try {
                // With no doctor selected nothing is fetched, but the finally block still
                // refilters and clears loading.
                selectedDoctor.value?.let { doctor ->
                    val doct_id = doctor.id
                    // Show locally stored services first, then replace them with the server list
                    _services.value = db.services
                        .filter { service -> service.doct_id == doct_id}
                        .sortedBy { service -> service.name.lowercase() }
                    // Loading ends once the local list is shown, before the server call returns.
                    _isLoading.value = false
                    _services.value = service.getServices(
                        medorgId,
                        doct_id,
                        branchId = branchId.value
                    )
                }
            } catch (e: Exception) {
                // On failure the local list stays in services.
                _error.value = e.message
            } finally {
                // Runs on success and failure so filteredServices follows the new services even if
                // the filter text did not change.
                updateFilter(_filter.value)
                _isLoading.value = false
            }
        }
    }

    private fun updateFilter(filter: String) {
        // Text of only spaces also shows the full list.
        if (filter.isBlank()) {
            _filteredServices.value = _services.value
        } else {
            _filteredServices.value = _services.value.filter {
                it.name.contains(filter, ignoreCase = true)
            }
        }
    }
}
