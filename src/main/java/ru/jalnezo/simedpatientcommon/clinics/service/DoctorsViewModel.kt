/*
 * Holds a branch's doctors for a Compose screen and derives a search-highlighted display list from
 * a filter string. update shows doctors from the local database first, then replaces them with the
 * server's list, attaching services to each. Filter text reaches updateFilter through a 250 ms
 * debounce on a private IO scope. findMatches turns every literal, case-insensitive hit into a
 * bold span in the primary color, and onCleared cancels the IO scope.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import android.app.Application
import android.content.Context

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.DoctorModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class DoctorsViewModel(application: Application) :
    BaseViewModel(application) {

    private val _filter = MutableStateFlow("")
    private var _doctors = MutableStateFlow<List<DoctorModel>>(emptyList())
    private var _filteredDoctors =
        MutableStateFlow<List<DoctorDisplayModel>>(emptyList())
    private var _isLoading = MutableStateFlow(true)
    private var _error = MutableStateFlow<String?>(null)

    val doctors = _doctors.asStateFlow()
    val filter = _filter.asStateFlow()
    val error = _error.asStateFlow()
    val filteredDoctors = _filteredDoctors.asStateFlow()
    val isLoading = _isLoading.asStateFlow()

    /**
     * This scope is separate from the base class scope and is cancelled in onCleared; without
     * that, the filter collector would keep running after the view model is gone.
     */
    private val filterScope = CoroutineScope(Dispatchers.IO)

    init {
        // collectLatest cancels an unfinished updateFilter call when newer text arrives, so only
        // the latest filter's result is published.
        filterScope.launch {
            // Применяем фильтр не чаще чем раз в 250ms
            _filter.debounce(250).collectLatest { updateFilter(it) }
        }
    }

    override fun onCleared() {
        filterScope.cancel()
        super.onCleared()
    }

    fun update(branchId: Int) {
        _isLoading.value = true
        _error.value = null

        scope.launch {
            try {
                // Services are read once and used for both lists. A service belongs to a doctor
                // when its doct_id equals the doctor's id, and null entries never match.
                val dbhmServices = db.getServices()

                val doctorsList = db.getBranchDoctors(branchId)
                for (doctor in doctorsList) {
                    val services = dbhmServices.filter { it?.doct_id == doctor.id }
                    doctor.service = services
                }
                _doctors.value = doctorsList

                // The local list is filtered and loading is cleared before the network request, so
                // cached doctors show while the server call runs.
                updateFilter(_filter.value)
                _isLoading.value = false

                val serverDoctorsList = service.getSpecialities(medorgId, branchId)
                for (doctor in serverDoctorsList){
                    val services = dbhmServices.filter { it?.doct_id == doctor.id }
                    doctor.service = services
                }
                _doctors.value = serverDoctorsList

            } catch (e: Exception) {
                // On failure, only the message is published, and any local list already set stays
                // in _doctors.
                _error.value = e.message
            } finally {
                // Refiltering here runs on success and on failure, so filteredDoctors always
                // reflects whatever list _doctors now holds.
                updateFilter(_filter.value)
                _isLoading.value = false
            }
        }
    }

    fun reset(){
        _filter.value = ""
        _error.value = null
    }

    fun resetError() {
        _error.value = null
    }

    fun setFilter(text: String) {
        _filter.value = text
    }

    private fun updateFilter(filter: String) {
        val context = getApplication<Application>().baseContext
        // An empty or whitespace-only filter lists every doctor with no highlighting.
        if (filter.isBlank()) {
            _filteredDoctors.value = _doctors.value.map {
                DoctorDisplayModel(it, AnnotatedString(it.name))
            }
        } else {
            val list = mutableListOf<DoctorDisplayModel>()
            for (doc in doctors.value) {
                var docName = findMatches(doc.name, filter, context!!)
                var serviceSubNames = emptyList<AnnotatedString>().toMutableList()
                doc.service?.forEach {
                    // At most five matching services are kept per doctor. Later services are still
                    // iterated but are not searched.
                    if (serviceSubNames.size < 5) {
                        val filterServices = findMatches(it.name, filter, context)
                        if (filterServices.isNotEmpty()) {
                            serviceSubNames.add(AnnotatedString(it.name, filterServices))
                        }
                    }
                }

                // A doctor is listed when the name or at least one service contains the filter.
                if (docName.isNotEmpty() || serviceSubNames.isNotEmpty()) {
                    list.add(
                        DoctorDisplayModel(
                            doctor = doc,
                            name = AnnotatedString(doc.name, docName),
                            services = serviceSubNames
                        )
                    )
                }
            }
            _filteredDoctors.value = list
        }
    }

    private fun findMatches(
        str: String,
        search: String,
        context: Context
    ): List<AnnotatedString.Range<SpanStyle>> {
        // Escaping makes the search literal, so "a.b" matches only a real dot. Matches do not
        // overlap. For example, "an" in "Ivanova" gives range 2..3, and adding 1 to the last index
        // turns it into the exclusive span end 4.
        return Regex(Regex.escape(search), RegexOption.IGNORE_CASE)
            .findAll(str)
            .map {
                AnnotatedString.Range(
                    SpanStyle(
                        fontWeight = FontWeight.Bold,
                        color = Color(
                            ContextCompat.getColor(context, R.color.colorPrimary)
                        )
                    ),
                    it.range.first,
                    it.range.last + 1
                )
            }
            .toList()
    }
}
