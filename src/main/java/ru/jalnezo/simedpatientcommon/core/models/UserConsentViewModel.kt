/*
 * Builds the contract and order for a patient's reception, publishes the resulting document,
 * payment order and any error through state flows, and signs the reception documents with a code
 * once payment completes. createReceptionOrder or createInternetReceptionOrder first picks a print
 * form through getPrintFormType, then calls the API and publishes the result. paymentIntent copies
 * the current record, user and sign code into an intent for OrderPaymentActivity. The completion
 * broadcast reaches paymentResultReceiver, which calls signReceptionDocuments. registerReceivers
 * must run before that broadcast can be received, and setSignCode must run before paymentIntent is
 * read, because the intent copies the code at that moment.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import java.text.ParseException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Order
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentActivity
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateOrderRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.IRCreateOrderRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OrderPrintFormType
import ru.jalnezo.simedpatientcommon.core.api.requests.SignReceptionDocumentRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.CreateActionResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CreateOrderResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

class UserConsentViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "UserConsentViewModel"

    private val actionsModel = ActionsService.getInstance()

    /**
     * Age threshold read once at construction. A patient younger than this gets the main user's
     * details attached as legalPerson, and is signed for with the main user's barcode.
     */
    private val legalAge = SettingsManager.getIntOption(application, getMedorgId(), SettingType.MaxAgeForLegalPersonNeeded)
    val useDocSigning = SettingsManager.getBooleanOption(application, getMedorgId(), SettingType.UseEDocumentSigning)
    /**
     * When false, getPrintFormType returns TovCheck at once, with no database or network lookup.
     */
    private val useLongContractSigning = SettingsManager.getBooleanOption(application, getMedorgId(), SettingType.UseLongPersonContract)
    val requireScrollToBottom = SettingsManager.getBooleanOption(application, getMedorgId(), SettingType.RequireScrollToBottomContractForSigning)

    private val _orderDocument = MutableStateFlow<DocumentData?>(null)
    private val _orderError = MutableStateFlow<String?>(null)
    private val _orderPayment = MutableStateFlow<Order?>(null)
    /**
     * Starts as TovCheck and is not cleared by reset, so it keeps the last chosen form until a new
     * order picks one.
     */
    private val _orderPrintFormType = MutableStateFlow<OrderPrintFormType>(OrderPrintFormType.TovCheck)

    /**
     * These flows identify the current order: createReceptionOrder keys on the record GUID, and
     * createInternetReceptionOrder keys on the idr.
     */
    private val _currentUserId = MutableStateFlow<Int?>(null)
    private val _currentRecordGUID = MutableStateFlow<String?>(null)
    private val _currentIdr = MutableStateFlow<Int?>(null)
    private val _signCode = MutableStateFlow<String?>(null)

    val orderDocument = _orderDocument.asStateFlow()
    val orderError = _orderError.asStateFlow()
    val orderPayment = _orderPayment.asStateFlow()
    val orderPrintFormType = _orderPrintFormType.asStateFlow()
    val currentUserId = _currentUserId.asStateFlow()
    val currentRecordGUID = _currentRecordGUID.asStateFlow()

    override fun registerReceivers() {
        // Not exported, so broadcasts sent by other apps are not delivered to this receiver.
        ContextCompat.registerReceiver(getApplication(), paymentResultReceiver, IntentFilter("ru.jalnezo.order_payment_complete"), ContextCompat.RECEIVER_NOT_EXPORTED )
    }

    override fun unregisterReceivers() {
        // Unregistering a receiver that is not registered throws, so this can be called twice, or
        // before registration, without failing.
        try {
            getApplication<Application>().unregisterReceiver(paymentResultReceiver)
        }
        catch (_: Exception) {}
    }

    /**
     * Clears every piece of order state except the print form type.
     */
    fun reset() {
        _currentUserId.value = null
        _currentRecordGUID.value = null
        _currentIdr.value = null
        _orderDocument.value = null
        _orderPayment.value = null
        _orderError.value = null
        _signCode.value = null
    }

    fun setSignCode(code: String) {
        _signCode.value = code
    }

    fun getSignCode() =
        _signCode.value

    fun createReceptionOrder(user: UserDataModel, recordGUID: String, sourceType: Int) {
        // The request is skipped only when the same record already has a document. A different
        // record, or an earlier failure that left the document null, sends a new request. A call
        // made while a request is still in flight also sends another request, because the document
        // is still null.
        if (recordGUID == _currentRecordGUID.value && _orderDocument.value != null)
            return

        // State is cleared synchronously, so observers drop the old document and error before the
        // coroutine finishes.
        _currentUserId.value = user.PatientId
        _currentRecordGUID.value = recordGUID
        _currentIdr.value = null
        _orderDocument.value = null
        _orderError.value = null
        _orderPayment.value = null
        _signCode.value = null

        scope.launch {
            val printFormType = getPrintFormType(user)

            try {
                if (printFormType == null)
                    // A null form means the contract status could not be determined. Throwing
                    // routes the fixed message into orderError through the catch below.
                    throw Exception("Не удалось запросить договор. Проверьте соединение с интернетом и повторите попытку.")

                _orderPrintFormType.value = printFormType

                // If there is no main user, the !! throws inside the try, so the failure ends up
                // in orderError instead of crashing.
                val mainUser = db.getMainUser()
                val response = getService().createReceptionOrder(
                    CreateOrderRequest(
                        getMedorgId(),
                        getUserBarcode(user.PatientId),
                        mainUser!!.Phone,
                        user.Surname,
                        user.Name,
                        user.Patronymic,
                        user.getBirthdateString(),
                        user.getSexString(),
                        recordGUID,
                        sourceType,
                        null,
                        null,
                        if (orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract) db.getUserIdentityDocument(user.PatientId).first!!.toRequest() else null,
                        printFormType.type
                    ).apply {
                        if (user.getAge() < legalAge)
                            legalPerson =
                                getMainUserInfo(includeIdentityDocument = orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract)
                    }
                )
                _orderDocument.value = response.document
                _orderPayment.value = response.order
            }
            catch (e: Exception) {
                Log.e(TAG, e.toString())
                // The exception's message becomes the error shown to observers. A message may be
                // null, which leaves no error visible.
                _orderError.value = e.message
            }
        }
    }

    fun createInternetReceptionOrder(user: UserDataModel, idr: Int) {
        // Follows the same rule as createReceptionOrder, but keyed by idr. The record GUID is
        // cleared because the server supplies it in the response.
        if (_currentIdr.value != idr || _orderDocument.value == null) {
            _currentUserId.value = user.PatientId
            _currentIdr.value = idr
            _currentRecordGUID.value = null
            _orderDocument.value = null
            _orderError.value = null
            _orderPayment.value = null
            _signCode.value = null

            scope.launch {
                val orderPrintFormType = getPrintFormType(user)

                try {
                    if (orderPrintFormType == null)
                        throw Exception("Не удалось запросить договор. Проверьте соединение с интернетом и повторите попытку.")

                    _orderPrintFormType.value = orderPrintFormType

                    val response = getService().createWebOrder(
                        IRCreateOrderRequest(
                            getMedorgId(),
                            null,
                            null,
                            user.Surname,
                            user.Name,
                            user.Patronymic,
                            user.getBirthdateString(),
                            user.getSexString(),
                            null,
                            null,
                            orderPrintFormType.type,
                            idr,
                            null
                        ).apply {
                            // The person contract needs the patient's identity document.
                            // getPrintFormType already returns null when that document is missing,
                            // so the !! is reached only after a record was found.
                            if (_orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract)
                                identityDocument = db.getUserIdentityDocument(user.PatientId).first!!.toRequest()

                            if (user.getAge() < legalAge)
                                legalPerson = getMainUserInfo(
                                    includeIdentityDocument = orderPrintFormType == OrderPrintFormType.TovCheckPersonContract
                                )
                        }
                    )
                    _orderDocument.value = response.document
                    _orderPayment.value = response.order
                    // The server-issued GUID becomes the current record, so paymentIntent and the
                    // later signing use it.
                    _currentRecordGUID.value = response.internetEntryGUID
                }
                catch (e: Exception) {
                    Log.e(TAG, e.toString())
                    _orderError.value = e.message
                }
            }
        }
    }

    /**
     * requestType is 1 on the payment path and 2 from updateReceptionDocuments. The call returns
     * silently when the record or code is null, for example when a payment broadcast carries no
     * code.
     */
    fun signReceptionDocuments(userId: Int, recordId: String?, code: String?, requestType: Int = 1) {
        if (recordId == null || code == null)
            return

        // These database reads run on the caller's thread, before the coroutine starts.
        val mainUser = db.getMainUser()
        val patient = db.ReadPatient(userId)
        val userBarcode = getUserBarcode(userId)

        scope.launch {
            try {
                // The last argument is the signer's barcode: the main user's for a patient under
                // legalAge, otherwise the patient's own.
                val response = getService().signReceptionDocument(
                    SignReceptionDocumentRequest(
                        getMedorgId(),
                        userBarcode,
                        mainUser!!.Phone,
                        recordId,
                        requestType,
                        code,
                        if (patient.getAge() < legalAge)
                            getUserBarcode(mainUser!!.PatientId)
                        else userBarcode
                    )
                )

                // The action is registered first, then the local sign entry is stored, and only
                // then the result broadcast is sent. Any failure along the way is only logged, and
                // no broadcast is sent.
                actionsModel.registerAction(response.actionGUID, userBarcode, PatientActionType.sign_reception_document_request)

                db.addReceptionSignEntry(recordId, response.actionGUID, userId)

                sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT")
            }
            catch (e: Exception) {
                Log.e(TAG, "Failed to sign reception documents: $e")
            }
        }
    }

    fun updateReceptionDocuments(userBarcode: String, recordId: String) {
        // Looks up the patient by barcode and signs with the fixed code and request type 2, so the
        // null-code check in signReceptionDocuments never stops this path.
        signReceptionDocuments(db.getUserFromBarcode(getMedorgId(), userBarcode).PatientId, recordId, "0000", 2)
    }

    /**
     * Computed on each read, and null until an order has been received.
     */
    val paymentIntent: Intent? get() {
        if (_orderPayment.value == null)
            return null

        return Intent(getApplication(), OrderPaymentActivity::class.java).apply {
            // The extra keys recordGUID, userId and code match the keys paymentResultReceiver
            // reads back.
            putExtra("payment_url", _orderPayment.value!!.paymentUrl)
            putExtra("recordGUID", _currentRecordGUID.value)
            putExtra("userId", _currentUserId.value)
            putExtra("code", _signCode.value)
            putExtra("signContract", _orderPrintFormType.value == OrderPrintFormType.TovCheckPersonContract)
        }
    }

    private val paymentResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null)
                return

            // A missing userId extra becomes 0.
            val userId = intent.getIntExtra("userId", 0)
            val recordGUID = intent.getStringExtra("recordGUID")
            val code = intent.getStringExtra("code")

            signReceptionDocuments(userId, recordGUID, code)
        }
    }

    /**
     * Returns TovCheck when the contract is already signed, TovCheckPersonContract when it is not
     * and an identity document exists, and null otherwise. Example: a stored status of Success or
     * Sent gives TovCheck. A failed status with no identity document gives null. With no stored
     * status and the server reporting contractSigned false, the result is TovCheckPersonContract,
     * provided an identity document exists.
     */
    private suspend fun getPrintFormType(user: UserDataModel): OrderPrintFormType? {
        if (!useLongContractSigning)
            return OrderPrintFormType.TovCheck

        val status = db.getUserContractStatus(user.PatientId).first
        val hasNoSignedDoc = if (status != null) { //Проверяем по статусу последнего документа подписи в базе
            status != ActionStatus.Success && status != ActionStatus.Sent
        }
        else { //Если не нашли документов в БД, проверяем, был ли договор подписан
            try {
                val response = getService().getClientCardInfo(
                    GetClientCardInfoRequest(getMedorgId(), getUserBarcode(user.PatientId), user.Phone)
                )
                !response.contractSigned
            }
            catch (_: Exception) {
                null
            }
        } ?: return null

        // A missing identity document, or a failing lookup, returns null, which both order methods
        // turn into orderError.
        try {
            if (hasNoSignedDoc && db.getUserIdentityDocument(user.PatientId).first == null)
                return null
        }
        catch (_: Exception) {
            return null
        }

        return if (hasNoSignedDoc) OrderPrintFormType.TovCheckPersonContract else OrderPrintFormType.TovCheck
    }

    /**
     * Fills PersonInfo from the main user. The !! calls throw when there is no main user, or when
     * an identity document is requested but not stored. Both callers run it inside their try
     * blocks.
     */
    @Throws(ParseException::class)
    private fun getMainUserInfo(includeIdentityDocument: Boolean): PersonInfo {
        val mainUser = db.getMainUser()

        return PersonInfo(
            mainUser!!.Surname,
            mainUser.Name,
            mainUser.Patronymic,
            mainUser.getBirthdateString(),
            mainUser.getSexString(),
            getUserBarcode(mainUser.PatientId),
            if (includeIdentityDocument) db.getUserIdentityDocument(mainUser.PatientId).first!!.toRequest() else null
        )
    }
}
