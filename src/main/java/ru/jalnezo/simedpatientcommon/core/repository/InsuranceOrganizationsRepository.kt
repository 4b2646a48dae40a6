/*
 * Keeps the current user's list of insurance organizations in the local database in step with the
 * server. One shared instance loads the stored list into a state flow when it is built. fetch()
 * then asks the server for the list on an IO coroutine, brings the database in line with it one
 * entry at a time, and publishes the result. The list, the last error message and a loading flag
 * are exposed as read-only state flows that callers observe.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetInsuranceOrganizationsRequest
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization

class InsuranceOrganizationsRepository private constructor(
        context: Context
) {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val service = ApiClient.getService(context)
    private val db = ApplicationDataManager.getInstance(context).database
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    companion object {
        private var instance: InsuranceOrganizationsRepository? = null
        // Double-checked creation: only the context from the first call builds the instance, and
        // contexts passed later are ignored.
        fun getInstance(context: Context): InsuranceOrganizationsRepository {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance =
                                InsuranceOrganizationsRepository(context)
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Read once from the database when the instance is built, so observers see cached data before
     * any fetch finishes.
     */
    private val _companies =
            MutableStateFlow<List<InsuranceOrganization>>(db.insuranceOrganizations)
    val companies: StateFlow<List<InsuranceOrganization>> = _companies.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    fun fetch() {
        // Stops a second fetch from starting while one is running; the flag is cleared in the
        // finally block.
        if (_isLoading.value) return
        _isLoading.value = true
        scope.launch {
            try {
                // With no main user the coroutine returns early; finally still clears the loading
                // flag, and the list and error stay as they were.
                val currentUser = db.mainUser ?: return@launch
                val barcode = db.getUserBarcode(medorgId, currentUser.PatientId)
                val localOrganizations = db.insuranceOrganizations
                val response = service
                        .getInsuranceOrganizations(
                                GetInsuranceOrganizationsRequest(medorgId, barcode!!, currentUser.Phone)
                        )
                        .insuranceOrganizations
                // Ids received from the server that are not stored locally yet
                val newIds = response.map { org -> org.id }.toHashSet()
                // Local ids {1,2} against server ids {2,3}: 1 is deleted, 2 is taken out of newIds
                // and updated only if it differs, and 3 stays in newIds for the add loop below.
                localOrganizations!!.forEach { prevOrg ->
                    if (newIds.remove(prevOrg.id)) {
                        val newOrg = response.firstOrNull { org -> org.id == prevOrg.id }
                        if (newOrg != null && newOrg != prevOrg) {
                            db.updateInsuranceOrganization(newOrg)
                        }
                    } else {
                        db.removeInsuranceOrganization(prevOrg)
                    }
                }
                newIds.forEach { id ->
                    response.firstOrNull { org -> org.id == id }?.let { item ->
                        db.addInsuranceOrganization(item)
                    }
                }
                _companies.value = response
            } catch (e: Exception) {
                // Any failure, including a null barcode or local list hitting !!, stores the
                // exception message, and the published list keeps its earlier value.
                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }
}
