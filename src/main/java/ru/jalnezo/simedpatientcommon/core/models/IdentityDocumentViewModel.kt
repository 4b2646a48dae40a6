/*
 * Holds identity-document state for one patient at a time and submits new documents to the server.
 * setCurrentUser must run first: it loads the patient, the stored document with its IIAN, and the
 * stored status with its error text into state flows that screens observe. setIdentityDocument
 * saves the document locally, marks it Sent, then sends it on the IO scope and registers the
 * returned action. Failures set a status and error, persist them and broadcast an error action. A
 * result broadcast received while the view model lives reloads the patient from the database and
 * passes the refreshed status to the listener.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import retrofit2.HttpException

import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.SendIdentityDataRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.IdentityDocumentType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.ErrorMessage
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class IdentityDocumentViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "IdentityDocumentModel"

    /**
     * Read once in init from the clinic's MaxAgeForLegalPersonNeeded setting, so later setting
     * changes do not reach this instance.
     */
    private val _legalAge: Int
    public val legalAge get() = _legalAge

    //считанные в базе данные об идентифицируемых пользователях
    private val _currentUser = MutableStateFlow<UserDataModel?>(null)
    private val _currentUserDoc = MutableStateFlow<IdentityDocument?>(null)
    /**
     * Status and error text move as a pair: every write of one in this class also writes the
     * other.
     */
    private val _currentUserDocStatus = MutableStateFlow<ActionStatus?>(null)
    private val _currentUserDocError = MutableStateFlow<String?>(null)
    private val _currentUserIIAN = MutableStateFlow<String?>(null)
    /**
     * The listener lives in a state flow exposed read-only as identityDocumentCallback; both the
     * property setter and setIdentityDocumentResultListener write here.
     */
    private val _identityDocCallback = MutableStateFlow<((ActionStatus)->Unit)?>(null)

    private val actionsModel = ActionsService.getInstance()

    public val currentUser = _currentUser.asStateFlow()
    public val currentUserIdentityDoc = _currentUserDoc.asStateFlow()
    public val currentUserIdentityDocStatus = _currentUserDocStatus.asStateFlow()
    public val currentUserIdentityDocError = _currentUserDocError.asStateFlow()
    public val currentUserIIAN = _currentUserIIAN.asStateFlow()
    public val identityDocumentCallback = _identityDocCallback.asStateFlow()

    // Screens also set the listener in property form; null removes it.
    var identityDocumentResultListener: ((ActionStatus) -> Unit)?
        get() = _identityDocCallback.value
        @JvmName("putIdentityDocumentResultListener") set(value) { _identityDocCallback.value = value }

    private val idResultReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {

            reloadUserData()

            // The reload runs first so the listener sees the status now in the database; a null
            // status is passed as Invalid, and with no current user the previous status is passed
            // unchanged.
            _identityDocCallback.value?.invoke(_currentUserDocStatus.value ?: ActionStatus.Invalid)
        }

    }

    init {
        _legalAge = SettingsManager.getIntOption(application, medorgId, SettingType.MaxAgeForLegalPersonNeeded)

        // Not exported, so only broadcasts from this app reach the receiver; it is registered until
        // the view model is cleared.
        ContextCompat.registerReceiver(application, idResultReceiver, IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    public fun setCurrentUser(userId : Int){
        // Both lookups return pairs: the document with its IIAN, and the status with its error
        // text.
        val doc = db.getUserIdentityDocument(userId)
        val status = db.getUserIdentityDocumentStatus(userId)

        _currentUser.value = db.ReadPatient(userId)
        _currentUserDoc.value = doc.first
        _currentUserIIAN.value = doc.second
        _currentUserDocStatus.value = status.first
        _currentUserDocError.value = status.second
    }

    /**
     * Precondition: setCurrentUser has been called, since the current user is dereferenced with
     * !!; a document type with no text id also throws before anything is saved.
     */
    fun setIdentityDocument(_doc: IdentityDocument, iian : String){
        //подготавливаем текущий документ (преобразуем тип в текст)
        val docTypeStr = getApplication<Application>().resources.getString(
            IdentityDocumentType.getTextId(_doc.docType)!!)

        // The copy carries the localized type name, and it is this copy that is saved, exposed and
        // sent.
        val doc = _doc.copy(docTypeName = docTypeStr)

        var userId = _currentUser.value!!.PatientId
        //сохраняем документ в БД
        if (!db.setIdentityDocument(userId, doc, iian)) {
            _currentUserDocStatus.value = ActionStatus.InternalError
            _currentUserDocError.value = null
            //оповестим пользователя о внутренней ошибке
            sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR")
            return
        }

        //если сохранили в БД успешно, значит ишем онлайн статус у документа
        _currentUserDoc.value = doc
        _currentUserIIAN.value = iian
        // The Sent state is shown before the request starts; the final outcome comes later from
        // the result broadcast or from the catch blocks below.
        _currentUserDocStatus.value = ActionStatus.Sent
        _currentUserDocError.value = null

        // Read before launching, so the request and any error persistence use the user current at
        // call time even if setCurrentUser runs again meanwhile.
        val patientBarcode = getUserBarcode(_currentUser.value!!.PatientId)

        scope.launch {
            try {
                // An empty IIAN is sent as null; a missing main user throws here and ends in the
                // generic catch as an internal error.
                val request = SendIdentityDataRequest(
                    medorgId,
                    patientBarcode,
                    db.getMainUser()!!.Phone,
                    iian.ifEmpty { null },
                    null,
                    doc.toRequest()
                )

                val response = service.sendClientIdentityData(request)

                // On success the returned action GUID is handed to ActionsService with the barcode
                // and action type; no status is changed here.
                actionsModel.registerAction(
                    response.actionGUID,
                    patientBarcode,
                    PatientActionType.send_identity_data_request
                )
            } catch (e: HttpException) {
                //разбираем возможную ошибку
                var errMessage: String? = null
                // Only a 400 is parsed for a server message; a 500, or a 400 whose body yields no
                // Message, falls through to InternalError with the unknown-error text.
                if (e.code() == 400) {
                    val msg = JsonHelper<ErrorMessage>().ImportFromJSON(
                        e.response()?.errorBody()?.string() ?: "",
                        ErrorMessage::class.java
                    )
                    msg?.Message?.let {
                        errMessage = it
                    }
                }

                if (errMessage == null) {
                    _currentUserDocStatus.value = ActionStatus.InternalError
                    _currentUserDocError.value =
                        getApplication<Application>().resources.getString(R.string.identity_doc_unknown_error)
                } else {
                    //устанавливаем статус и ошибку
                    _currentUserDocStatus.value = ActionStatus.Error
                    _currentUserDocError.value = errMessage
                }

                // The failure is persisted so a later setCurrentUser or reload shows it, and only
                // then is the error broadcast sent.
                db.setUserIdentityDocumentStatus(
                    userId,
                    _currentUserDocStatus.value,
                    _currentUserDocError.value,
                )
                sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR")
            } catch (e: Exception) {
                _currentUserDocStatus.value = ActionStatus.InternalError
                _currentUserDocError.value = getApplication<Application>().resources.getString(R.string.identity_doc_unknown_error)
                db.setUserIdentityDocumentStatus(
                    userId,
                    _currentUserDocStatus.value,
                    _currentUserDocError.value,
                )
                sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR")
            }
        }
    }

    //установить новый коллбэк
    public fun setIdentityDocumentResultListener(callback:(ActionStatus)->Unit) {
        _identityDocCallback.value = callback
    }

    //перезагружаем данные текущего юзера
    private fun reloadUserData() {
        _currentUser.value?.let {
            // setCurrentUser rereads everything from the database, replacing any in-memory status
            // or error.
            setCurrentUser(it.PatientId)
        }
    }

    override fun onCleared() {
        // Unregistered on the same application context used in init.
        getApplication<Application>().unregisterReceiver(idResultReceiver)
        super.onCleared()
    }
}
