/*
 * Runs a clinic appointment booking in three server steps: pricing the chosen services, creating
 * the record and confirming it. It reads the clinic, branch, doctor, worker, date, time cells and
 * services from a ReceptionRecordViewModel, and the patient's barcode, phone and name from a
 * UserDataViewModel. prepareReceptionBasket fills the totals and the priced service list, which
 * createRecord then sends and which yields an idr and a guid. confirmRecord needs that guid, and
 * the two statistics calls need the idr. Results and failures reach the UI only through the
 * read-only StateFlows.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.ReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmRecordMobileRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateInternetRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.InternetEntryBasketService
import ru.jalnezo.simedpatientcommon.core.api.requests.InternetRecordContextRow
import ru.jalnezo.simedpatientcommon.core.api.requests.OnCreateRecordFromMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.OnCreateRecordFromPromotionRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PrepareInternetEntryBasketRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.ConfirmRecordMobileResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.CreateInternetRecordResponse
import ru.jalnezo.simedpatientcommon.core.api.responses.PrepareInternetEntryBasketResponse
import ru.jalnezo.simedpatientcommon.core.constants.PaymentType
import ru.jalnezo.simedpatientcommon.core.constants.SettingType

/**
 * init must be called before any request method, because every request reads the two lateinit
 * models.
 */
class CreateReceptionRecordViewModel(application: Application) : BaseViewModel(application) {
    private val TAG = "CreateReceptionRecordVM"

    /**
     * Null means no basket has been priced yet; createRecord sends this value as orderSum, so
     * calling it before pricing sends null.
     */
    private val _sumTotal: MutableStateFlow<Double?> = MutableStateFlow(null)

    private val _sumDiscount: MutableStateFlow<Double?> = MutableStateFlow(null)

    private val _errorMessage: MutableStateFlow<String?> = MutableStateFlow(null)

    /**
     * Holds the priced services from the last basket response; createRecord turns them into
     * numbered context rows, so an empty list produces a record with no services.
     */
    private val _servicesInfo: MutableStateFlow<List<InternetEntryBasketService>> = MutableStateFlow(emptyList())

    /**
     * Set only when createRecord succeeds; both statistics methods return early while it is null.
     */
    private val _idr: MutableStateFlow<Int?> = MutableStateFlow(null)

    /**
     * Kept private; confirmRecord needs it and does nothing while it is null.
     */
    private val _guid: MutableStateFlow<String?> = MutableStateFlow(null)

    /**
     * prepareReceptionBasket and createRecord return early while it is true, so a second tap does
     * not send a duplicate request.
     */
    private val _isLoading: MutableStateFlow<Boolean> = MutableStateFlow(false)

    private val _isConfirmed: MutableStateFlow<Boolean> = MutableStateFlow(false)

    private val _paymentMethod: MutableStateFlow<PaymentMethod> = MutableStateFlow(PaymentMethod.None)

    val sumTotal = _sumTotal.asStateFlow()

    val sumDiscount = _sumDiscount.asStateFlow()

    val errorMessage = _errorMessage.asStateFlow()

    val servicesInfo = _servicesInfo.asStateFlow()

    val isLoading = _isLoading.asStateFlow()

    val isConfirmed = _isConfirmed.asStateFlow()

    val idr = _idr.asStateFlow()

    val paymentMethod = _paymentMethod.asStateFlow()



    /**
     * Assigned only in init; any request made before init throws an exception that the catch
     * blocks turn into an error message.
     */
    private lateinit var receptionModel: ReceptionRecordViewModel
    private lateinit var userModel: UserDataViewModel

    /**
     * Read once when the instance is built, for the clinic given by getMedorgId(), so a later
     * change to the setting is not seen here.
     */
    private val useMainPatientCard = SettingsManager.getBooleanOption(application, getMedorgId(), SettingType.UseMainPatientCard, true)
    private val allowOnlinePayment = SettingsManager.getBooleanOption(application, getMedorgId(), SettingType.AllowOnlinePayment, true)

    /**
     * sumDiscount is left as it is here; prepareReceptionBasket clears it on its next run.
     */
    fun reset(){
        _sumTotal.value = null
        _errorMessage.value = null
        _servicesInfo.value = emptyList()
        _idr.value = null
        _guid.value = null
        _isLoading.value = false
        _isConfirmed.value = false
        _paymentMethod.value = PaymentMethod.None
    }

    fun resetPaymentMethod(){
        _paymentMethod.value = PaymentMethod.None
    }

    /**
     * The flag is set before launch, so a call made while this request is running returns at the
     * guard.
     */
    fun prepareReceptionBasket(){
        if (_isLoading.value) return
        _isLoading.value = true
        getScope().launch {
            _sumTotal.value = null
            _sumDiscount.value = null
            _errorMessage.value = null
            try {
                // Each !! on an empty selection throws inside the try, so a missing branch,
                // worker, doctor, remote flag or date shows the generic error rather than
                // crashing.
                val response: PrepareInternetEntryBasketResponse = getService().prepareReceptionBasket(
                    PrepareInternetEntryBasketRequest(
                        medorgId = receptionModel.clinicId.value!!,
                        barcode = userModel.activeUserBarcode,
                        phone = userModel.activeUserPhone,
                        branchId = receptionModel.selectedBranch.value!!.id,
                        workerId = receptionModel.selectedWorker.value!!.id,
                        doctorId = receptionModel.selectedDoctor.value!!.id,
                        remote = receptionModel.remoteFlag.value!!,
                        date = receptionModel.selectedReceptionRecordDate.value!!,
                        services = receptionModel.selectedServices.value?.let { selectedServices ->
                            var existingServices: List<InternetEntryBasketService> = emptyList()
                            // The selection is walked in reverse, with a count of 1 for each
                            // service, so a selection [A, B] is sent as [B×1, A×1]. A null
                            // selection sends null services.
                            for (serviceId in selectedServices.asReversed()) {
                                existingServices += InternetEntryBasketService(serviceId.id, 1, serviceId.price)
                            }
                            existingServices
                        }
            )
                )

                _sumTotal.value = response.sum
                _sumDiscount.value = response.sumDiscount
                _servicesInfo.value = response.services

            }
            catch (e: Exception){
                // The exception goes only to the log; the user sees a fixed message.
                Log.e(TAG, "$e")
                _errorMessage.value = "Невозможно оформить запись на прием. Повторите попытку позднее."

            }
            finally {
                _isLoading.value = false
            }


        }
    }

    /**
     * Run this after prepareReceptionBasket, because the order sum and service rows come from that
     * step's state.
     */
    fun createRecord(paymentType: PaymentType = PaymentType.Person){
        if (_isLoading.value) return
        // Clears the previous record's ids so that a failed attempt leaves no stale idr or guid to
        // confirm.
        _idr.value = null
        _guid.value = null
        getScope().launch {
            _isLoading.value = true
            try {
                val cells = receptionModel.selectedReceptionRecordTime.value
                val response: CreateInternetRecordResponse = getService().createRecord(
                    CreateInternetRecordRequest(
                        MEDORG_ID = receptionModel.clinicId.value!!,
                        BRA_ID = receptionModel.branchId.value!!,
                        DOCT_ID = receptionModel.selectedDoctor.value!!.id,
                        WORK_ID = receptionModel.selectedWorker.value!!.id,
                        Date = receptionModel.selectedReceptionRecordDate.value!!,
                        timeInterval = cells?.let { selectedTime ->
                            var time = ""
                            // The comma test uses the index in the reversed list, so every
                            // interval except the last gets "; ". For example, cells 09:00-09:15
                            // and 09:15-09:30 give "09:15-09:30; 09:00-09:15". An empty list gives
                            // "", and null cells give null.
                            for ((index, cell) in selectedTime.asReversed().withIndex()) {
                                val comma = if (index < selectedTime.size - 1) "; " else ""
                                time += "${cell.time_start}-${cell.time_end}${comma}"
                            }
                            time
                        },
                        Name = userModel.activeUser.value!!.FIO(),
                        Phone = userModel.activeUserPhone,
                        orderSum = _sumTotal.value,
                        clientCardNumber = userModel.activeUserBarcode,
                        remote = receptionModel.remoteFlag.value,
                        parentCardNumber = if (useMainPatientCard) userModel.mainUserBarcode else null,
                        paymentType = paymentType.type,
                        services = _servicesInfo.value.mapIndexed {idx, service -> InternetRecordContextRow(idx, service.servId, service.count.toDouble(), service.price)},


                        )
                    )

                // The server's errorMessage is shown as it is, and may be null.
                if(!response.success){
                    _errorMessage.value = response.errorMessage
                }
                else{
                    _idr.value = response.idr
                    _guid.value = response.guid
                }

            }
            catch (e: Exception){
                // Exceptions here are not logged, unlike in prepareReceptionBasket; the message
                // text goes straight to the user.
                _errorMessage.value = "Невозможно оформить запись. Ошибка ${e.message}"
            }
            finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * The chosen method is published before the request and stays set even if confirmation fails,
     * so callers use resetPaymentMethod to clear it. Unlike the other two steps, this does not
     * check isLoading.
     */
    fun confirmRecord(paymentMethod: PaymentMethod){
        if (_guid.value == null) return
        _isConfirmed.value = false
        _isLoading.value = true
        _paymentMethod.value = paymentMethod
        getScope().launch {
            try {
                val response: ConfirmRecordMobileResponse = getService().confirmRecord(
                    ConfirmRecordMobileRequest(
                        medorgId = receptionModel.clinicId.value!!,
                        barcode = userModel.activeUserBarcode,
                        phone = userModel.activeUserPhone,
                        recordGUID = _guid.value!!,
                        paymentType = paymentMethod.toPaymentType().type
                    )
                )
                // A failure with no server message falls back to a generic retry text.
                if(response.success) _isConfirmed.value = true
                else {
                    if(response.errorMessage != null){
                        _errorMessage.value = "Невозможно подтвердить запись. ${response.errorMessage}"
                    }
                    else _errorMessage.value = "Невозможно подтвердить запись. Повторите попытку позднее"
                }

            }
            catch (e: Exception){
                _errorMessage.value = "Невозможно подтвердить запись. Ошибка: ${e.message}"
            }
            finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Reports that a record came from a promotion; there is no loading flag or error message, and
     * failures are only logged.
     */
    fun sendPromotionStatistics(promoId: Int){
        if (_idr.value == null) return
        getScope().launch {
            try {
                getService().onCreateRecordFromPromotion(
                    OnCreateRecordFromPromotionRequest(
                        medorgId = receptionModel.clinicId.value!!,
                        barcode = userModel.activeUserBarcode,
                        phone = userModel.activeUserPhone,
                        promoId = promoId,
                        idr = _idr.value!!
                    )
                )
            }
            catch (e: Exception){
                Log.e(TAG, "Failed to send promotion statistics: $e")
            }

        }

    }

    /**
     * Same as sendPromotionStatistics, but it reports a notification message id.
     */
    fun sendNotificationStatistics(messageId: Int){
        if (_idr.value == null) return
        getScope().launch {
            try {
                getService().onCreateRecordFromMessage(
                    OnCreateRecordFromMessageRequest(
                        medorgId = receptionModel.clinicId.value!!,
                        barcode = userModel.activeUserBarcode,
                        phone = userModel.activeUserPhone,
                        messageId = messageId,
                        idr = _idr.value!!
                    )
                )
            }
            catch (e: Exception){
                Log.e(TAG, "Failed to send notification statistics: $e")
            }
        }
    }


    /**
     * Keeps references to the caller's models, so later requests read their current values rather
     * than a snapshot.
     */
    fun init(userModel: UserDataViewModel, receptionModel: ReceptionRecordViewModel) {
        this.userModel = userModel
        this.receptionModel = receptionModel
    }


    /**
     * Returns the value read at construction, not a fresh lookup.
     */
    fun isOnlinePaymentEnabled() = allowOnlinePayment
}
