/*
 * Holds a patient's reception records for one screen and exposes them as read-only state flows.
 * loadRecords fetches the waiting, approved and history lists and flags the records that have an
 * active cancel request in the local database. It then publishes the lists and re-selects the
 * current record so it points at the refreshed object. The loadSingleRecord overloads fetch one
 * record by document id or by GUID into currentRecord, and both use the shared loading and error
 * flags. getRecordByDocumentId returns its record through a callback and leaves that state alone,
 * and setCurrentRecord only finds records after loadRecords has filled the lists.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.UserRecords
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordByDocumentRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.constants.ReceptionRecordType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class ReceptionRecordsViewModel(application: Application) : BaseViewModel(application) {

    private val TAG = "ReceptionRecordsModel"

    private val _isLoading = MutableStateFlow(false)
    private val _records = MutableStateFlow<UserRecords?>(null)
    private val _error = MutableStateFlow<String?>(null)
    private val _currentRecord = MutableStateFlow<ReceptionRecord?>(null)
    /**
     * Invalid stands for no selection; setCurrentRecord matches no list for it and leaves
     * currentRecord unchanged.
     */
    private val _currentRecordType = MutableStateFlow(ReceptionRecordType.Invalid)
    /**
     * Paired with openInitialItem; setInitialItemId always writes both together.
     */
    private val _initialItemId = MutableStateFlow<String?>(null)
    private val _openInitialItem = MutableStateFlow(false)
    /**
     * Kept apart from currentRecord, so resetCurrentRecord and setCurrentRecord never touch it;
     * only setPaymentRecord writes it.
     */
    private val _paymentRecord = MutableStateFlow<ReceptionRecord?>(null)
    private val _paymentRecordType = MutableStateFlow(ReceptionRecordType.Invalid)

    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val userRecords: StateFlow<UserRecords?> = _records.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val currentRecord: StateFlow<ReceptionRecord?> = _currentRecord.asStateFlow()
    val currentRecordType: StateFlow<ReceptionRecordType> = _currentRecordType.asStateFlow()
    val initialItemId: StateFlow<String?> = _initialItemId.asStateFlow()
    val openInitialItem: StateFlow<Boolean> = _openInitialItem.asStateFlow()
    val paymentRecord: StateFlow<ReceptionRecord?> = _paymentRecord.asStateFlow()
    val paymentRecordType: StateFlow<ReceptionRecordType> = _paymentRecordType.asStateFlow()

    /**
     * Loading and error are set synchronously before the coroutine starts, so observers see the
     * loading state at once. The finally block clears loading whether the fetch succeeds or
     * throws.
     */
    fun loadRecords(user: UserDataModel, clinicId: Int, branchId: Int) {
        _isLoading.value = true
        _error.value = null

        scope.launch {
            try {
                val service = this@ReceptionRecordsViewModel.service
                val request = ReceptionRecordsRequest(
                    medorgId = getMedorgId(),
                    branchId = branchId,
                    barcode = getUserBarcode(user.PatientId),
                    phone = user.Phone
                )
                val records = service.getUserReceptionRecords(request)
                // Each active cancel_record_request action's objectID is compared with
                // internetEntryGUID in all three lists. For example, an action with objectID "A"
                // and a waiting record with GUID "A" sets that record's processOfCancellation to
                // true. This loop only sets the flag and never clears it.
                val action = db.getActiveActions(PatientActionType.cancel_record_request)
                // Mark records that have a pending cancellation request
                action.forEach { entity ->
                    records.waiting.forEach {
                        if (it.internetEntryGUID == entity.objectID) it.processOfCancellation = true
                    }
                    records.approved.forEach {
                        if (it.internetEntryGUID == entity.objectID) it.processOfCancellation = true
                    }
                    records.history.forEach {
                        if (it.internetEntryGUID == entity.objectID) it.processOfCancellation = true
                    }
                }
                // Published only after the flags are set, so observers never see unmarked lists.
                _records.value = records

                // Re-selecting against the new lists swaps currentRecord for the refreshed
                // instance with its updated flag. If the GUID is gone from its list,
                // setCurrentRecord keeps the old object.
                _currentRecord.value?.let {
                    setCurrentRecord(it.internetEntryGUID, _currentRecordType.value)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to load records: $e")

                // Exceptions without a message publish null here, which is the same value as no
                // error.
                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Fetches by numeric document id. The phone comes from the main user in the database, and a
     * missing main user throws inside the try, so it ends up as an error.
     */
    fun loadSingleRecord(clinicId: Int, branchId: Int, documentId: Int, barcode: String) {
        _isLoading.value = true
        _error.value = null

        scope.launch {
            try {
                val service = this@ReceptionRecordsViewModel.service
                val request = ReceptionRecordByDocumentRequest(
                    medorgId = clinicId,
                    branchId = branchId,
                    docId = documentId,
                    barcode = barcode,
                    phone = db.getMainUser()!!.Phone
                )

                _currentRecord.value = service.getUserReceptionRecord(request)
            } catch (e: Exception) {
                Log.e(TAG, "Unable to load record: $e")

                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Does not touch the loading or error flags. The callback receives the fetched record, or null
     * on any exception, including a missing main user.
     */
    fun getRecordByDocumentId(
        clinicId: Int,
        branchId: Int,
        barcode: String,
        docId: Int,
        callback: (ReceptionRecord?) -> Unit
    ) {
        scope.launch() {
            try {
                val service = this@ReceptionRecordsViewModel.service
                val request = ReceptionRecordByDocumentRequest(
                    medorgId = clinicId,
                    branchId = branchId,
                    docId = docId,
                    barcode = barcode,
                    phone = db.getMainUser()!!.Phone
                )

                callback(service.getUserReceptionRecord(request))
            } catch (e: Exception) {
                callback(null)
            }
        }
    }

    /**
     * Fetches by GUID and otherwise follows the document-id overload, publishing the result to
     * currentRecord.
     */
    fun loadSingleRecord(clinicId: Int, branchId: Int, recordId: String, barcode: String) {
        _isLoading.value = true
        _error.value = null

        scope.launch {
            try {
                val service = this@ReceptionRecordsViewModel.service
                val request = ReceptionRecordRequest(
                    medorgId = clinicId,
                    branchId = branchId,
                    guid = recordId,
                    barcode = barcode,
                    phone = db.getMainUser()!!.Phone
                )
                _currentRecord.value = service.getUserReceptionRecord(request)
            } catch (e: Exception) {
                Log.e(TAG, "Unable to load record: $e")

                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * The type is stored even when no record matches. For example, a GUID absent from approved
     * sets the type to Approved and leaves the previous record in place.
     */
    fun setCurrentRecord(guid: String, type: ReceptionRecordType) {
        _currentRecordType.value = type
        val record = when (type) {
            ReceptionRecordType.Waiting -> _records.value?.waiting?.find { it.internetEntryGUID == guid }
            ReceptionRecordType.Approved -> _records.value?.approved?.find { it.internetEntryGUID == guid }
            ReceptionRecordType.History -> _records.value?.history?.find { it.internetEntryGUID == guid }
            else -> null
        }
        if (record != null) {
            _currentRecord.value = record
        }
    }

    /**
     * Clears both the record and its type, so a later loadRecords has nothing to re-select.
     */
    fun resetCurrentRecord() {
        _currentRecord.value = null
        _currentRecordType.value = ReceptionRecordType.Invalid
    }

    /**
     * needOpen defaults to false, so passing only an id stores it without asking to open it.
     */
    fun setInitialItemId(id: String?, needOpen: Boolean = false) {
        _initialItemId.value = id
        _openInitialItem.value = needOpen
    }

    /**
     * Stores the record object as passed rather than looking it up by GUID, so later loadRecords
     * refreshes do not replace it.
     */
    fun setPaymentRecord(record: ReceptionRecord, type: ReceptionRecordType) {
        _paymentRecord.value = record
        _paymentRecordType.value = type
    }
}
