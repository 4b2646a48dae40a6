/*
 * Holds the account's family patients and their identity-document and contract state as StateFlows
 * for the UI, filled from the local db and refreshed through service calls. Three user slots are
 * kept: the main user, whose phone goes into every request and who acts as legal representative;
 * the active user, selected in the db and registered for push messages; and the current user,
 * whose document and contract details are on show. init must run first, since most methods
 * dereference the main user with !!. Contract signing goes from requestContractForCurrentUser
 * (fetch text) to signContractForCurrentUser (send code), which records an action GUID in
 * ActionsService and the db. Receivers set up by registerReceivers reload state when document,
 * contract, authorization or payment results are broadcast.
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
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PersonContractRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.RegisterDeviceRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignPersonDogovorRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignPersonDogovorRequestType
import ru.jalnezo.simedpatientcommon.core.api.responses.GetClientCardInfoResponse
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.notifications.service.FirebaseMessageService

class UserDataViewModel(application: Application) : BaseViewModel(application) {

    private val TAG = "UserDataModel"

    /**
     * Used only to register the GUID returned by a sign request, under the member's barcode.
     */
    private val actionsModel = ActionsService.getInstance()

    /**
     * Filled by update() with IsAuthorized set per patient; setActiveUser, setCurrentUser and
     * signContractForUser look members up here by PatientId, so they see nothing until update()
     * has run.
     */
    private val _users = MutableStateFlow<List<UserDataModel>>(emptyList())
    /**
     * Stays null until reloadUserData or setCurrentUser runs, and becomes null again if the
     * requested id is not in _users.
     */
    private val _currentUser = MutableStateFlow<UserDataModel?>(null)
    private val _currentUserDoc = MutableStateFlow<IdentityDocument?>(null)
    private val _currentUserDocStatus = MutableStateFlow<ActionStatus?>(null)
    private val _currentUserDocError = MutableStateFlow<String?>(null)
    /**
     * Taken from the second element of the pair returned by db.getUserIdentityDocument.
     */
    private val _currentUserIIAN = MutableStateFlow<String?>(null)
    private val _mainUser = MutableStateFlow<UserDataModel?>(null)
    /**
     * init points this at the same instance as _mainUser, so an in-place change to one object
     * shows through both flows.
     */
    private val _activeUser = MutableStateFlow<UserDataModel?>(null)
    private val _activeUserIdentityDoc = MutableStateFlow<IdentityDocument?>(null)
    private val _activeUserIdentityDocStatus = MutableStateFlow<ActionStatus?>(null)
    /**
     * Null until the local status or the remote check has answered.
     */
    private val _activeUserIsContractSigned = MutableStateFlow<Boolean?>(null)
    private val _isIdentityDocBannerHidden = MutableStateFlow(false)
    /**
     * True at once when the local contract status is Success; otherwise false until the remote
     * contractSigned answer arrives.
     */
    private val _isCurrentUserContractSigned = MutableStateFlow<Boolean?>(null)
    /**
     * requestContractForCurrentUser does nothing while this is non-null; setCurrentUser resets it
     * so the next member can fetch their own text.
     */
    private val _currentUserContractText = MutableStateFlow<DocumentData?>(null)
    private val _currentUserContractTextError = MutableStateFlow<String?>(null)
    private val _currentUserContractStatus = MutableStateFlow<ActionStatus?>(null)
    private val _currentUserContractError = MutableStateFlow<String?>(null)
    /**
     * Loaded from the db only when the local contract status is Success; null otherwise and after
     * a new signing is sent.
     */
    private val _currentUserContracts = MutableStateFlow<List<ReceptionDocumentEntity>?>(null)

    val users: StateFlow<List<UserDataModel>> = _users.asStateFlow()
    val currentUser: StateFlow<UserDataModel?> = _currentUser.asStateFlow()
    val mainUser: StateFlow<UserDataModel?> = _mainUser.asStateFlow()
    val activeUser: StateFlow<UserDataModel?> = _activeUser.asStateFlow()
    val activeUserIdentityDocument: StateFlow<IdentityDocument?> = _activeUserIdentityDoc.asStateFlow()
    val activeUserIdentityDocumentStatus: StateFlow<ActionStatus?> = _activeUserIdentityDocStatus.asStateFlow()
    val activeUserIsContractSigned: StateFlow<Boolean?> = _activeUserIsContractSigned.asStateFlow()
    val currentUserIdentityDoc: StateFlow<IdentityDocument?> = _currentUserDoc.asStateFlow()
    val currentUserIdentityDocStatus: StateFlow<ActionStatus?> = _currentUserDocStatus.asStateFlow()
    val currentUserIdentityDocError: StateFlow<String?> = _currentUserDocError.asStateFlow()
    val currentUserIIAN: StateFlow<String?> = _currentUserIIAN.asStateFlow()
    val currentUserContractText: StateFlow<DocumentData?> = _currentUserContractText.asStateFlow()
    val currentUserContractTextError: StateFlow<String?> = _currentUserContractTextError.asStateFlow()
    val currentUserContractStatus: StateFlow<ActionStatus?> = _currentUserContractStatus.asStateFlow()
    val currentUserContractError: StateFlow<String?> = _currentUserContractError.asStateFlow()
    val isCurrentUserContractSigned: StateFlow<Boolean?> = _isCurrentUserContractSigned.asStateFlow()
    val currentUserContracts: StateFlow<List<ReceptionDocumentEntity>?> = _currentUserContracts.asStateFlow()
    val isIdentityDocBannerHidden: StateFlow<Boolean> = _isIdentityDocBannerHidden.asStateFlow()

    /**
     * Read once at construction. A member whose getAge() is below it gets the main user added as
     * legal person and is signed with the main user's barcode: with 18 here, a 15-year-old
     * qualifies and an 18-year-old does not.
     */
    val legalAge: Int = SettingsManager.getIntOption(
        application,
        getMedorgId(),
        SettingType.MaxAgeForLegalPersonNeeded
    )
    /**
     * Read once at construction, so later changes to the setting are not seen by this instance.
     */
    val isContractSigningEnabled: Boolean = SettingsManager.getBooleanOption(
        application,
        getMedorgId(),
        SettingType.UseLongPersonContract
    )

    /**
     * Returns early with every flow untouched when the db has no main user. The banner starts
     * hidden if the main user already has an identity document. The main user becomes the active
     * user and is selected in the db before update() loads the list and sets the current user.
     */
    fun init() {
        _mainUser.value = db.getMainUser()
        if (_mainUser.value == null) {
            return
        }
        _isIdentityDocBannerHidden.value = db.getUserIdentityDocument(_mainUser.value!!.PatientId).first != null
        _activeUser.value = _mainUser.value
        // Mutates the object _mainUser also holds; no flow emits for this change.
        _activeUser.value!!.IsAuthorized = getUserBarcode(_mainUser.value!!.PatientId).isNotEmpty()
        reloadActiveUser()
        setDatabaseCurrentUser(_activeUser.value!!.PatientId)
        update()
    }

    /**
     * An empty patient list leaves _users at its previous value and skips the reload. Each
     * patient's IsAuthorized is true only for a non-null, non-empty barcode, and is set on the
     * objects the db returned.
     */
    fun update() {
        var users = db.ReadPatients().toList()
        if (users.isNotEmpty()) {
            _users.value = users.map {
                val authorization = db.getUserBarcode(getMedorgId(), it.PatientId)
                it.IsAuthorized = authorization != null && authorization.isNotEmpty()

                return@map it
            }

            // Runs after _users is set, because setCurrentUser looks the current member up in that
            // list.
            reloadUserData()
        }
    }

    fun hideIdentityDocBanner() {
        _isIdentityDocBannerHidden.value = true
    }

    /**
     * Can only hide the banner, never show it again.
     */
    fun updateIdentityDocBanner() {
        if (db.getUserIdentityDocument(_mainUser.value!!.PatientId).first != null) {
            _isIdentityDocBannerHidden.value = true
        }
    }

    /**
     * Ignores null, negative ids and the id already active. An id missing from _users falls back
     * to the main user: with members 1 and 2 loaded, setActiveUser(7) activates the main user.
     */
    fun setActiveUser(userId: Int?) {
        if (userId == null || userId < 0 || _activeUser.value?.PatientId == userId) {
            return
        }

        val user = _users.value.find { it.PatientId == userId } ?: _mainUser.value!!
        // The db selection and token registration use the resolved user's id, so they match what
        // the flow will hold.
        setDatabaseCurrentUser(user.PatientId)
        _activeUser.value = user
        reloadActiveUser()
    }

    // Callers read these in property form as well
    @get:JvmName("activeUserBarcodeValue") val activeUserBarcode get() = getActiveUserBarcode()
    /**
     * Each JvmName gives the property getter its own JVM name; otherwise it would be
     * getActiveUserBarcode() and the like, and clash with the same-named functions below.
     */
    @get:JvmName("activeUserPhoneValue") val activeUserPhone get() = getActiveUserPhone()
    @get:JvmName("mainUserBarcodeValue") val mainUserBarcode get() = getMainUserBarcode()
    @get:JvmName("mainUserIdentityDocStatusValue") val mainUserIdentityDocStatus get() = getMainUserIdentityDocStatus()

    fun getActiveUserBarcode(): String {
        return getUserBarcode(_activeUser.value!!.PatientId)
    }

    /**
     * Returns the main user's phone. Family members share it, since addFamilyMember copies it onto
     * each new member.
     */
    fun getActiveUserPhone(): String {
        return _mainUser.value!!.Phone
    }

    /**
     * Sends the member's barcode with the main user's phone. Any exception, including a failed
     * request, yields false, so an unreachable server reads the same as an unsigned contract.
     */
    suspend fun isUserContractSigned(user: UserDataModel): Boolean {
        return try {
            service.getClientCardInfo(GetClientCardInfoRequest(
                getMedorgId(),
                getUserBarcode(user.PatientId),
                _mainUser.value!!.Phone
            )).contractSigned
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Returns null on any exception.
     */
    suspend fun getActiveUserClientCardInfo(): GetClientCardInfoResponse? {
        return try {
            service.getClientCardInfo(GetClientCardInfoRequest(
                getMedorgId(),
                getActiveUserBarcode(),
                getActiveUserPhone()
            ))
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The local contract status decides: Success means signed; any other non-null status means
     * unsigned; no local record asks the server in the background.
     */
    fun reloadActiveUser() {
        val userId = _activeUser.value!!.PatientId
        _activeUserIdentityDoc.value = db.getUserIdentityDocument(userId).first
        _activeUserIdentityDocStatus.value = db.getUserIdentityDocumentStatus(userId).first
        val status = db.getUserContractStatus(userId).first
        if (status == ActionStatus.Success) {
            _activeUserIsContractSigned.value = true
        } else if (status == null) {
            // The coroutine reads _activeUser when it runs, so a switch made meanwhile makes the
            // answer belong to the newly active member.
            getScope().launch {
                _activeUserIsContractSigned.value = isUserContractSigned(_activeUser.value!!)
            }
        } else {
            _activeUserIsContractSigned.value = false
        }
    }

    /**
     * Persists the choice, reloads the main user from the db as a new instance and makes it
     * active. The banner is hidden if the new main user already has any identity-document status.
     */
    fun setMainUser(userId: Int?) {
        if (userId == null) {
            return
        }

        db.setMainUser(userId)
        _mainUser.value = db.getMainUser()
        setActiveUser(userId)

        if (!_isIdentityDocBannerHidden.value && getMainUserIdentityDocStatus() != null) {
            _isIdentityDocBannerHidden.value = true
        }
    }

    fun getMainUserIdentityDocStatus(): ActionStatus? {
        return db.getUserIdentityDocumentStatus(_mainUser.value!!.PatientId).first
    }

    override fun getMainUserBarcode(): String {
        return getUserBarcode(_mainUser.value!!.PatientId)
    }

    /**
     * Loads every detail flow for the member from the db in one pass and clears the contract text.
     * A local status of Success marks the contract signed and loads the stored contracts. Any
     * other status shows unsigned first, then lets the remote contractSigned answer overwrite it;
     * a failed request is only logged, leaving false.
     */
    fun setCurrentUser(userId: Int?) {
        if (userId == null) {
            return
        }

        // Null when the id is missing from _users; the document and contract flows below are still
        // filled for the id.
        _currentUser.value = _users.value.find { it.PatientId == userId }

        val identityDocument = db.getUserIdentityDocument(userId)
        val identityDocumentStatus = db.getUserIdentityDocumentStatus(userId)
        val contractStatus = db.getUserContractStatus(userId)
        _currentUserDoc.value = identityDocument?.first
        _currentUserIIAN.value = identityDocument?.second
        _currentUserDocStatus.value = identityDocumentStatus.first
        _currentUserDocError.value = identityDocumentStatus.second
        _currentUserContractText.value = null
        _currentUserContractTextError.value = null
        _currentUserContractStatus.value = contractStatus.first
        _currentUserContractError.value = contractStatus.second

        if (contractStatus.first == ActionStatus.Success) {
            _isCurrentUserContractSigned.value = true
            _currentUserContracts.value = db.getUserContracts(userId)
        } else {
            _isCurrentUserContractSigned.value = false
            _currentUserContracts.value = null

            getScope().launch {
                try {
                    val response = service.getClientCardInfo(GetClientCardInfoRequest(
                        getMedorgId(),
                        getUserBarcode(userId),
                        _mainUser.value!!.Phone
                    ))
                    _isCurrentUserContractSigned.value = response.contractSigned
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to fetch contract status: $e")
                }
            }
        }
    }

    /**
     * Persists the role, then pushes a modified clone into both flows. Setting the same mutated
     * instance back would equal the held value and not emit.
     */
    fun setCurrentUserRole(role: FamilyRole) {
        db.setPatientRole(_currentUser.value!!.PatientId, role.type)
        val user = _currentUser.value!!.clone()
        user.Role = role.type
        _currentUser.update { user }
        // Swaps in the clone wherever the PatientId matches, keeping list order.
        _users.update { users ->
            users.map { if (it.PatientId == _currentUser.value!!.PatientId) user else it }
        }
    }

    /**
     * Needs a current user with a loaded identity document. Because every !! sits inside the try,
     * a missing value ends in the Error state below rather than a crash.
     */
    fun requestContractForCurrentUser() {
        if (_currentUserContractText.value != null) {
            return
        }

        // The text is already null here; only the old error needs clearing.
        _currentUserContractTextError.value = null
        _currentUserContractText.value = null

        getScope().launch {
            try {
                val request = PersonContractRequest(
                    getMedorgId(),
                    getUserBarcode(_currentUser.value!!.PatientId),
                    _mainUser.value!!.Phone,
                    PersonInfo(
                        _currentUser.value!!.Surname,
                        _currentUser.value!!.Name,
                        _currentUser.value!!.Patronymic,
                        _currentUser.value!!.getBirthdateString(),
                        _currentUser.value!!.getSexString(),
                        getUserBarcode(_currentUser.value!!.PatientId),
                        _currentUserDoc.value!!.toRequest()
                    )
                )

                // добавляем данные на законного представителя, если пациенту меньше указанного возраста
                if (_currentUser.value!!.getAge() < legalAge) {
                    // The main user's own identity document is required here; without one the !!
                    // throws and the request ends in the Error state.
                    val legalPersonUserId = _mainUser.value!!.PatientId
                    request.legalPerson =
                        PersonInfo(
                            _mainUser.value!!.Surname,
                            _mainUser.value!!.Name,
                            _mainUser.value!!.Patronymic,
                            _mainUser.value!!.getBirthdateString(),
                            _mainUser.value!!.getSexString(),
                            getUserBarcode(legalPersonUserId),
                            (db.getUserIdentityDocument(legalPersonUserId).first!!).toRequest()
                        )
                }

                val response = service.requestPersonContract(request)
                // Only the document part of the response is kept.
                _currentUserContractText.update { response.document }
            } catch (e: Exception) {
                Log.e(TAG, "Unable to get contract: $e")
                // Both the contract status and a fixed user-facing message are set so the signing
                // screen shows the failure; the raw exception message goes to the text-error flow.
                _currentUserContractStatus.value = ActionStatus.Error
                _currentUserContractError.value = "Невозможно запросить подписание договора. Пожалуйста, повторите попытку позднее."
                _currentUserContractTextError.value = e.message
            }
        }
    }

    /**
     * Success here only means the request was accepted: status becomes Sent and the stored
     * contracts are cleared. The final outcome arrives later through the contract-result
     * broadcast, whose receiver reloads the flows.
     */
    fun signContractForCurrentUser(
        code: String,
        requestType: SignPersonDogovorRequestType = SignPersonDogovorRequestType.sign
    ) {
        getScope().launch {
            // Read when the coroutine starts, so a current-user switch before that signs for the
            // new member.
            val userId = _currentUser.value!!.PatientId
            val status = signContractForUser(userId, code, requestType)

            if (status) {
                _currentUserContractStatus.value = ActionStatus.Sent
                _currentUserContractError.value = null
                _currentUserContracts.value = null
            } else {
                _currentUserContractStatus.value = ActionStatus.Error
                _currentUserContractError.value = "Невозможно запросить подписание договора. Пожалуйста, повторите попытку позднее."
            }
        }
    }

    /**
     * Payments for someone other than the current member, or with no current member, are signed in
     * the background and then reloadUserData refreshes the flows. A payment for the current member
     * goes through signContractForCurrentUser so its status flows update. An id not in _users,
     * such as the receiver's -1 default, makes signContractForUser return false without a request.
     */
    private fun signContractAfterPayment(userId: Int, code: String) {
        if (_currentUser.value == null || userId != _currentUser.value!!.PatientId) {
            getScope().launch {
                signContractForUser(userId, code)
                reloadUserData()
            }
            return
        }
        signContractForCurrentUser(code)
    }

    /**
     * Returns false, with no request and no db record, for a member missing from _users. For a
     * member under legalAge the signature barcode is the main user's, otherwise the member's own.
     */
    private suspend fun signContractForUser(
        userId: Int,
        code: String,
        requestType: SignPersonDogovorRequestType = SignPersonDogovorRequestType.sign
    ): Boolean {
        val user = _users.value.find { it.PatientId == userId }
        if (user == null) {
            return false
        }

        return try {
            val userBarcode = getUserBarcode(user.PatientId)
            val mainUserBarcode = getUserBarcode(_mainUser.value!!.PatientId)
            val response = service.signPersonContract(
                SignPersonDogovorRequest(
                    getMedorgId(),
                    userBarcode,
                    _mainUser.value!!.Phone,
                    requestType.type,
                    code,
                    if (user.getAge() < legalAge) mainUserBarcode else userBarcode)
            )

            actionsModel.registerAction(
                response.actionGUID,
                userBarcode,
                PatientActionType.sign_person_dogovor_request
            )

            // The contract is recorded locally with the action GUID and no error, so later status
            // reads see a pending signing.
            db.addUserContract(user.PatientId, response.actionGUID, null)

            true
        } catch (e: Exception) {
            Log.e(TAG, "Unable to sign contract: $e")
            // A failure is still recorded, with no GUID and a fixed error text, so the member's
            // contract status reflects the failed attempt.
            db.addUserContract(user.PatientId, null, "Неизвестная ошибка")
            false
        }
    }

    /**
     * Acts only when the server reports a signed contract while the local status is missing,
     * Invalid or InternalError. It then sends a request-type call with a fixed code to get the
     * signed document; it does nothing otherwise.
     */
    fun showSignedContractForCurrentUser() {
        if ((_currentUserContractStatus.value == null
             || _currentUserContractStatus.value == ActionStatus.Invalid
             || _currentUserContractStatus.value == ActionStatus.InternalError)
            && _isCurrentUserContractSigned.value == true
        ) {
            signContractForCurrentUser("0000", SignPersonDogovorRequestType.request)
        }
    }

    /**
     * Works on a clone so the caller's object is untouched. The copy takes the main user's phone
     * and is marked confirmed before insertion. update() then reloads the list, and the new db id
     * is returned.
     */
    fun addFamilyMember(user: UserDataModel): Int {
        val userCopy = user.clone()
        userCopy.Phone = _mainUser.value!!.Phone
        userCopy.setPhoneConfirmed(true)

        val newUserId = db.AddPatient(userCopy).PatientId
        update()

        return newUserId
    }

    /**
     * The member id is read when the coroutine starts. If the deleted member was active, the main
     * user becomes active before the list is reloaded.
     */
    fun removeCurrentFamilyMember() {
        getScope().launch {
            val userId = _currentUser.value!!.PatientId
            db.DeletePatientData(userId)
            // The deleted member is no longer current, so the refresh below shows the main user.
            _currentUser.value = null

            if (userId == _activeUser.value!!.PatientId) {
                setActiveUser(_mainUser.value!!.PatientId)
            }

            update()
        }
    }

    /**
     * Resets only the four user slots; document, contract and banner flows keep their last values.
     */
    fun clear() {
        _mainUser.value = null
        _currentUser.value = null
        _activeUser.value = null
        _users.value = emptyList()
    }

    /**
     * Registers five receivers as not exported, so broadcasts from other apps are not delivered to
     * them; unregisterReceivers removes the same five.
     */
    override fun registerReceivers() {
        ContextCompat.registerReceiver(
            getApplication<Application>(),
            idResultReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            getApplication<Application>(),
            contractResultReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.SIGN_CONTRACT_RESULT"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            getApplication<Application>(),
            userAuthorizationReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULT_UPDATE_UI"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            getApplication<Application>(),
            idErrorReceiver,
            IntentFilter("ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        ContextCompat.registerReceiver(
            getApplication<Application>(),
            paymentResultReceiver,
            IntentFilter("ru.jalnezo.order_payment_complete"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Any exception is swallowed, such as the IllegalArgumentException Android throws for a
     * receiver that is not registered. Because all calls share one try, the calls after the one
     * that threw are not made.
     */
    override fun unregisterReceivers() {
        try {
            getApplication<Application>().unregisterReceiver(idResultReceiver)
            getApplication<Application>().unregisterReceiver(idErrorReceiver)
            getApplication<Application>().unregisterReceiver(contractResultReceiver)
            getApplication<Application>().unregisterReceiver(userAuthorizationReceiver)
            getApplication<Application>().unregisterReceiver(paymentResultReceiver)
        } catch (_: Exception) {
        }
    }

    /**
     * Refreshes the current member's details, falling back to the main user (read from the db if
     * needed) when no member is current. A main user is required, otherwise the !! throws.
     */
    fun reloadUserData() {
        if (_currentUser.value == null) {
            if (_mainUser.value == null) {
                _mainUser.value = db.getMainUser()
            }
            setCurrentUser(_mainUser.value!!.PatientId)
        } else {
            setCurrentUser(_currentUser.value!!.PatientId)
        }
    }

    /**
     * Deletes the patient's data and their authentication for the given clinic, then reloads the
     * list and the current member.
     */
    fun removeUserAndAuthorization(clinicId: Int, patientId: Int) {
        db.DeletePatientData(patientId)
        db.DeleteAuthenticationInformation(clinicId, patientId)
        update()
    }

    private fun setDatabaseCurrentUser(patientId: Int) {
        db.SelectUser(patientId)

        // регистрируем FCM токен для выбранного пользователя
        registerFirebaseToken(patientId)
    }

    /**
     * Runs in the background and sends the patient's barcode, the main user's phone, the push
     * token and the app package name. A null token throws on the !!, and like any failure here it
     * is only logged and registration is skipped.
     */
    private fun registerFirebaseToken(patientId: Int) {
        getScope().launch {
            try {
                service.registerDevice(RegisterDeviceRequest(
                    getMedorgId(),
                    getUserBarcode(patientId),
                    getActiveUserPhone(),
                    FirebaseMessageService.getFirebaseToken(getApplication<Application>())!!,
                    getApplication<Application>().packageName
                ))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to register firebase token: $e")
            }
        }
    }

    /**
     * Compares ids null-safely, so with no main and no active user it returns true.
     */
    fun isMainUserActive(): Boolean {
        return _mainUser.value?.PatientId == _activeUser.value?.PatientId
    }

    /**
     * An identity-document result refreshes the current and active members and hides the banner
     * once the main user has a document.
     */
    private val idResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            reloadUserData()
            reloadActiveUser()
            updateIdentityDocBanner()
        }
    }

    /**
     * A document error only needs the current member's status and error text reloaded.
     */
    private val idErrorReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            reloadUserData()
        }
    }

    /**
     * A signing result changes both the current member's contract flows and the active member's
     * signed flag.
     */
    private val contractResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            reloadUserData()
            reloadActiveUser()
        }
    }

    /**
     * An authorization change alters barcodes, so the full list is reloaded to recompute
     * IsAuthorized.
     */
    private val userAuthorizationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            update()
        }
    }

    /**
     * Ignores payments without a true signContract extra. A missing userId becomes -1 and a
     * missing code becomes an empty string before signing is attempted.
     */
    private val paymentResultReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.getBooleanExtra("signContract", false) != true) {
                return
            }

            signContractAfterPayment(
                intent.getIntExtra("userId", -1),
                intent.getStringExtra("code") ?: ""
            )
        }
    }
}
