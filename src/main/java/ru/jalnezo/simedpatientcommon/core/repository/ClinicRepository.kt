/*
 * Keeps the app's clinics, each with its branches, in a StateFlow that starts from the local
 * database and is refreshed by fetch. fetch asks the server for the clinics of medorgId and pulls
 * each clinic's branches. It writes new or changed clinics to the database, then rereads the whole
 * list, so clinics always mirrors what the database holds. isLoading stops fetches from
 * overlapping, and error carries the last failure's text.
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
import ru.jalnezo.simedpatientcommon.core.entities.BranchDataModel
import ru.jalnezo.simedpatientcommon.core.entities.ClientGUID
import ru.jalnezo.simedpatientcommon.core.entities.ClinicDataModel

/**
 * The clinic (this app's medorg) with its branches: read from the database at once, then
 * refreshed from the server by fetch, which stores what changed.
 */
class ClinicRepository private constructor(
    context: Context
) {
    private val scope = CoroutineScope(Dispatchers.IO)
    private val service = ApiClient.getService(context)
    private val db = ApplicationDataManager.getInstance(context).database
    private val medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    companion object {
        @Volatile
        private var instance: ClinicRepository? = null
        // Double-checked locking: the context of the first call builds the instance, and later
        // contexts are ignored.
        fun getInstance(context: Context): ClinicRepository {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = ClinicRepository(context)
                    }
                }
            }
            return instance!!
        }
    }

    /**
     * Filled synchronously from the database on the constructing thread. It must stay declared
     * after db, because properties initialise in declaration order.
     */
    private val _clinics = MutableStateFlow(readClinics())
    val clinics: StateFlow<List<ClinicDataModel>> = _clinics.asStateFlow()

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * A call made while a fetch is running is dropped. A failure keeps the stored list and sets
     * error; a new fetch clears it.
     */
    fun fetch() {
        if (_isLoading.value) return
        _isLoading.value = true
        _error.value = null
        scope.launch {
            try {
                // Clinics missing from the response are never deleted locally, since the loop only
                // adds or edits.
                val remote = service.getClinics(ClientGUID(), medorgId).clinics ?: emptyList()
                for (clinic in remote) {
                    clinic.Branches = service.getBranches(ClientGUID(), clinic.ClinicId).branches ?: emptyList()
                    val local = db.ReadClinic(clinic.ClinicId)
                    if (local == null) {
                        db.AddClinic(clinic)
                    } else {
                        // The local copy gets its stored branches first, so the comparison sees
                        // the same shape as the remote clinic, whose branches came from the
                        // server.
                        local.Branches = db.ReadClinicBranches(local.ClinicId)
                        if (!local.isEquals(clinic)) db.EditClinic(clinic)
                    }
                }
                _clinics.value = readClinics()
            } catch (e: Exception) {
                // An exception partway leaves the clinics already written in the database, while
                // clinics keeps its earlier value.
                _error.value = e.message ?: e.toString()
            } finally {
                _isLoading.value = false
            }
        }
    }

    private fun readClinics(): List<ClinicDataModel> =
        db.ReadClinics().onEach { it.Branches = db.ReadClinicBranches(it.ClinicId) }

    /**
     * Searches the in-memory list rather than the database, so it returns null for ids not yet
     * listed.
     */
    fun getClinic(id: Int): ClinicDataModel? = clinics.value.firstOrNull { it.ClinicId == id }

    fun getBranch(clinicId: Int, branchId: Int): BranchDataModel? = getClinic(clinicId)?.getLocalBranchAt(branchId)

    fun getDefaultClinic(): ClinicDataModel? = getClinic(medorgId)
}
