/*
 * Holds screen state for the list of medical records: a list of record types, the patient's
 * reception records that have medical data, in-flight document requests, the selected tab and an
 * initial item id. Each loader launches a coroutine from getScope() and writes results or error
 * texts into private MutableStateFlows, which the UI reads through read-only StateFlow views.
 * loadEMRData fetches records and attaches saved documents and loading flags from the local
 * database. loadEMRDocs requests documents for one record, registers the returned action and marks
 * that record as loading, which changes emrRecords only if loadEMRData has already filled it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.app.Activity
import android.app.Application
import android.util.Log
import android.widget.Toast

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMedicalDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.MedicalCardServiceType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class EMRViewModel(application: Application) : BaseViewModel(application) {

    private val actionsService = ActionsService.getInstance()

    /**
     * Null means the types are not loaded yet; getEMRTypes uses this as its guard.
     */
    private val _emrTypes = MutableStateFlow<List<MedicalCardServiceType>?>(null)
    private val _emrTypesError = MutableStateFlow<String?>(null)

    private val _emrRecords = MutableStateFlow<List<ReceptionRecord>?>(null)
    private val _emrRecordsLoading = MutableStateFlow(false)
    private val _emrRecordsError = MutableStateFlow<String?>(null)

    /**
     * GUIDs of records whose document request is in progress; a set, so asking twice for one GUID
     * keeps a single entry.
     */
    private val _medicalDocsRequestedIds = MutableStateFlow<Set<String>>(emptySet())

    private val _currentTab = MutableStateFlow(0)
    private val _initialItemId = MutableStateFlow<String?>(null)

    val emrTypes: StateFlow<List<MedicalCardServiceType>?> = _emrTypes.asStateFlow()
    val emrTypesError: StateFlow<String?> = _emrTypesError.asStateFlow()

    val emrRecords: StateFlow<List<ReceptionRecord>?> = _emrRecords.asStateFlow()
    val emrRecordsError: StateFlow<String?> = _emrRecordsError.asStateFlow()
    val isLoading: StateFlow<Boolean> = _emrRecordsLoading.asStateFlow()

    val currentTab: StateFlow<Int> = _currentTab.asStateFlow()
    val initialItemId: StateFlow<String?> = _initialItemId.asStateFlow()
    val medicalDocsRequestedIds: StateFlow<Set<String>> = _medicalDocsRequestedIds.asStateFlow()

    fun getEMRTypes() {
        // Loads the types at most once; after a failure the value stays null, so a later call
        // tries again.
        if (_emrTypes.value != null) return
        getScope().launch {
            try {
                // A synthetic entry with id -1 is put in front of the types returned by the
                // service, so the loaded list is one longer than the service result.
                val emrTypes = listOf(MedicalCardServiceType(-1, "Все записи"))
                _emrTypes.value = emrTypes + getService().getEMRTypes()
                _emrTypesError.value = null
            } catch (e: Exception) {
                _emrTypesError.value = "Невозможно загрузить данные о медицинских записях. Пожалуйста, повторите попытку позднее"
            }
        }
    }

    /**
     * Загружает записи с медицинскими данными и подставляет сохранённые документы
     */
    fun loadEMRData(user: UserDataModel) {
        // Set before launching, so observers see loading at once rather than when the coroutine
        // starts.
        _emrRecordsLoading.value = true

        getScope().launch {
            try {
                val service = getService()
                val response = service.getUserRecords(
                    ReceptionRecordsRequest(
                        medorgId = getMedorgId(),
                        branchId = 0,
                        barcode = getUserBarcode(user.PatientId),
                        phone = user.Phone,
                    )
                )
                val db = getDb()
                val dbDocs = ReceptionRecordDocumentsDBHelper(db)
                // Keeps only records whose hazMedicalData is set. Each kept record is changed in
                // place, not copied, before the list is published.
                _emrRecords.value = response.history
                    .filter { it.hazMedicalData }
                    .map {
                        // Fills the record with the documents saved in the database for its
                        // internetEntryGUID.
                        it.medicalData = dbDocs.readSavedDocumentsAtReceptionRecordGUID(it.internetEntryGUID, true)
                        // Restores the loading flag kept in the database, so a request sent
                        // earlier still shows as pending after a reload.
                        it.isMedicalDataLoading = getDb().isReceptionMedicalDataLoading(it.internetEntryGUID)
                        it
                    }

                _emrRecordsError.value = null
            } catch (e: Exception) {
                _emrRecordsError.value = "Не удалось загрузить данные: ${e.message}"
            } finally {
                // Runs on success and on failure, so the loading indicator always clears.
                _emrRecordsLoading.value = false
            }
        }
    }

    fun loadEMRDocs(activity: Activity, user: UserDataModel, recordGUID: String) {
        // Marked before the request starts, so the UI can block a repeated tap on the same record.
        _medicalDocsRequestedIds.value = _medicalDocsRequestedIds.value + recordGUID

        getScope().launch {
            try {
                val token = getUserBarcode(user.PatientId)
                val service = getService()
                val response = service.getMedicalData(
                    GetMedicalDataRequest(
                        medorgId = getMedorgId(),
                        barcode = token,
                        phone = user.Phone,
                        recordGUID = recordGUID
                    )
                )
                // Registers the action GUID from the response, linked to the record through
                // refGuid.
                actionsService.registerAction(
                    guid = response.actionGUID,
                    barcode = token,
                    type = PatientActionType.get_medical_data_request,
                    refGuid = recordGUID
                )

                // Обновляем состояние записи
                _emrRecords.value = _emrRecords.value?.map { record ->
                    record.copy().apply {
                        /**
                         * Only the matching record is flagged. A new list is published so
                         * collectors of emrRecords get the change; it stays null if records were
                         * never loaded.
                         */
                        if (internetEntryGUID == recordGUID) {
                            isMedicalDataLoading = true
                        }
                    }
                }

            } catch (e: Exception) {
                // Показываем уведомление только при ошибке
                activity.runOnUiThread {
                    // Toast must be shown on the main thread, and the coroutine is not known to
                    // run there.
                    Toast.makeText(
                        activity,
                        "Не удалось запросить выписку. Попробуйте повторить позднее.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                Log.e("EMRViewModel", "Unable to request docs: $e")
            } finally {
                // Убираем из списка запрашиваемых через небольшую задержку
                getScope().launch {
                    // Removal runs in a separate coroutine after a short delay. For example, {"a"}
                    // becomes {"a","b"} on request and returns to {"a"} about 100 ms after the
                    // request ends.
                    delay(100)
                    // If the same GUID was requested twice at once, the first request to finish
                    // clears it while the second may still be running.
                    _medicalDocsRequestedIds.value = _medicalDocsRequestedIds.value - recordGUID
                }
            }
        }
    }

    fun setCurrentTab(page: Int) {
        _currentTab.value = page
    }

    fun setInitialItemId(id: String?) {
        _initialItemId.value = id
    }
}
