/*
 * Tracks one selected reception record: the signing status of its documents, the signed documents
 * and the result of a cancel request. It also sends reviews and cancellations for that record.
 * setCurrentReception fills the status flows from the local db by GUID. The receiver registered in
 * init re-reads them through reloadCurrentReception whenever either of its two actions arrives,
 * and onCleared unregisters it. setCurrentUser and setCurrentReception must both have run before
 * sendReview or cancelCurrentReception.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.CancelRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SetReviewRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity

/**
 * Модель для управления состоянием экрана записи на прием.
 *
 * Отслеживает статус подписания документов приема,
 * обрабатывает отмену записи и отправку отзыва об услуге.
 */
class ReceptionRecordManagementViewModel(application: Application) : BaseViewModel(application) {

    private val TAG = "ReceptionRecordModel"

    /**
     * Shared action registry; a successful cancel records the returned action GUID here, with the
     * record GUID as its reference.
     */
    private val actionsModel = ActionsService.getInstance()

    private val _currentUser = MutableStateFlow<UserDataModel?>(null)
    private val _currentGUID = MutableStateFlow<String?>(null)
    private val _receptionDocsStatus = MutableStateFlow<ActionStatus?>(null)
    private val _receptionDocsError = MutableStateFlow<String?>(null)
    private val _receptionDocs = MutableStateFlow<List<ReceptionDocumentEntity>?>(null)
    private val _isRepeat = MutableStateFlow(false)
    /**
     * Not exposed as a flow; its value reaches callers only through the onErrorCallback of
     * sendReview.
     */
    private val _reviewError = MutableStateFlow<String?>(null)
    /**
     * Three states: null while no cancel result exists, true after the request is sent and its
     * action registered, false on any failure.
     */
    private val _cancelSuccess = MutableStateFlow<Boolean?>(null)

    val currentGUID: StateFlow<String?> = _currentGUID.asStateFlow()
    val receptionDocsStatus: StateFlow<ActionStatus?> = _receptionDocsStatus.asStateFlow()
    val receptionDocsError: StateFlow<String?> = _receptionDocsError.asStateFlow()
    val receptionDocs: StateFlow<List<ReceptionDocumentEntity>?> = _receptionDocs.asStateFlow()
    val isRepeat: StateFlow<Boolean> = _isRepeat.asStateFlow()
    val isCancelRequestSuccess: StateFlow<Boolean?> = _cancelSuccess.asStateFlow()

    // Broadcast Receiver для получения результата подписания документа и обновлений записи
    private val signReceptionResultReceiver = object : BroadcastReceiver(){ override fun onReceive(context: Context?, intent: Intent?) {
        // The intent's contents are not read: any non-null intent for either action triggers a
        // full reload.
        if (intent == null) return
        reloadCurrentReception()
    }}

    init {
        val filter = IntentFilter()
        filter.addAction("ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT")
        filter.addAction("ru.jalnezo.reception_record")

        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(application, signReceptionResultReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun setCurrentUser(user: UserDataModel) {
        _currentUser.value = user
    }

    fun setCurrentReception(guid: String){
        // The Triple carries the documents' status, the error text and the repeat flag, in that
        // order.
        val res = db.getReceptionSignStatus(guid)
        _currentGUID.value = guid
        _receptionDocsStatus.value = res.first
        _receptionDocsError.value = res.second
        _isRepeat.value = res.third
        _receptionDocs.value = db.getReceptionSignedDocuments(guid)

        // Selecting or reloading a reception also clears the cancel result, so any
        // broadcast-driven reload resets it to null.
        _cancelSuccess.value = null
    }

    fun resetCurrentReception(){
        _currentGUID.value = null
        _receptionDocsStatus.value = null
        _receptionDocsError.value = null
        _receptionDocs.value = null
        _isRepeat.value = false

        _cancelSuccess.value = null
    }

    /**
     * Отправка отзыва об услуге
     *
     * @param rating Оценка пациента
     * @param review Текстовый отзыв
     * @param onSuccessCallback Вызывается при успешной отправке
     * @param onErrorCallback Вызывается при ошибке с текстом ошибки
     */
    fun sendReview(rating: Int, review: String?, onSuccessCallback: () -> Unit = {}, onErrorCallback: (String) -> Unit = {}){
        // Returns without calling either callback when no reception or user is set.
        if (_currentGUID.value == null || _currentUser.value == null) return

        scope.launch {
            try {
                val patientId = getUserBarcode(_currentUser.value!!.PatientId)
                // The phone comes from the main user in the db, not from the current user; a
                // missing main user throws here and ends in onErrorCallback.
                val patientPhone = db.getMainUser()!!.Phone
                val guid = _currentGUID.value!!

                val request = SetReviewRequest(
                    medorgId,
                    patientId,
                    patientPhone,
                    guid,
                    rating,
                    review
                )
                service.setReceptionReview(request)
                onSuccessCallback()

            } catch (e: Exception) {
                // A null message becomes the text "null"; both callbacks run inside the launched
                // coroutine.
                _reviewError.value = e.message.toString()
                onErrorCallback(_reviewError.value!!)
            }
        }
    }

    fun getClinicPhone(record: ReceptionRecord): String? {
        return try {
            // Any failure reading the branch, including a missing branch, yields null.
            db.ReadClinicBranch(record.medorgId, record.branchId).phone
        } catch (e: Exception){ null }
    }

    fun reloadCurrentReception(){
        if (_currentGUID.value != null) {
            setCurrentReception(_currentGUID.value!!)
        }
    }

    fun cancelCurrentReception(){
        _cancelSuccess.value = null
        // The GUID is read before launching, so a later switch of reception does not change which
        // record is cancelled. This !! sits outside the try, so calling without a selected
        // reception throws to the caller.
        val recordGuid = _currentGUID.value!!
        scope.launch {
            try {
                val patientId = getUserBarcode(_currentUser.value!!.PatientId)
                val phone = _currentUser.value!!.Phone
                val request = CancelRecordRequest(
                    medorgId, patientId, phone, recordGuid
                )
                val response = service.cancelReception(request)
                actionsModel.registerAction(
                    guid = response.actionGUID,
                    barcode = patientId,
                    type = PatientActionType.cancel_record_request,
                    refGuid = recordGuid
                )

                _cancelSuccess.value = true

            } catch (e: Exception) {
                Log.e(TAG, "Failed to cancel record: $e")
                _cancelSuccess.value = false
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Pairs with the registration in init, so the receiver does not outlive the ViewModel.
        getApplication<Application>().unregisterReceiver(signReceptionResultReceiver)
    }

}
