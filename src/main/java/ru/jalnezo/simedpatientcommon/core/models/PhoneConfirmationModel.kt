/*
 * Backs the phone-code confirmation screens for four flows: deleting the profile, signing a
 * document, resetting a password and registering a phone. Each flow has a request method and a
 * confirm method. The request method clears the previous attempt, starts a shared 30-second
 * countdown and calls the service in a coroutine, storing the returned code or an error. The
 * confirm method sends the user's code and sets either isSuccess or codeError. All flows share the
 * same code, codeError and isSuccess flows, so reset or resetAll must run between flows to avoid
 * stale results.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.os.CountDownTimer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import ru.jalnezo.simedpatientcommon.Decode
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.requests.CodeConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmDeleteUserRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.DeleteUserRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PhoneConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SignDocumentRequest
import ru.jalnezo.simedpatientcommon.core.constants.PhoneValidationMode
import ru.jalnezo.simedpatientcommon.core.constants.SettingType

class PhoneConfirmationModel(application: Application) : BaseViewModel(application) {
    /**
     * Holds the message shown under the code field; null means no error. Every request and confirm
     * failure path writes here.
     */
    private val _codeError = MutableStateFlow<String?>(null)

    /**
     * Holds the code returned by a request call; after a successful document-signing confirmation
     * it holds the code the user entered instead.
     */
    private val _code = MutableStateFlow<String?>(null)

    private val _isSuccess = MutableStateFlow<Boolean>(false)

    /**
     * Holds the seconds left before another code may be requested; 0 means requests are allowed.
     */
    private val _blockSecs = MutableStateFlow<Int>(0)

    /**
     * Set only by a successful password reset or phone registration.
     */
    private val _password = MutableStateFlow<String?>(null)

    private val _isPasswordSent = MutableStateFlow<Boolean>(false)

    private val _phone = MutableStateFlow<String?>(null)

    private val _isPhoneConfirmed = MutableStateFlow<Boolean>(false)

    /**
     * Written only by confirmRegisterPhone and read through isAccountExists(). It is never cleared
     * by reset or resetAll.
     */
    private val _isAccountExists = MutableStateFlow<Boolean>(false)

    // Blocks repeated code requests for 30 seconds, publishing the remaining seconds
    private val timer = object : CountDownTimer(30000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates the remaining time, so 12500 ms left publishes 12.
            _blockSecs.value = (millisUntilFinished / 1000).toInt()
        }

        // Runs only when the countdown expires naturally. Calling cancel() skips it, so
        // confirmResetPassword zeroes the value itself.
        override fun onFinish() {
            _blockSecs.value = 0
        }
    }

    /**
     * Returns the current value as a snapshot rather than a flow, so callers must read it after
     * registration succeeds.
     */
    fun isAccountExists(): Boolean { return _isAccountExists.value }

    val codeError: StateFlow<String?> = _codeError.asStateFlow()

    val code: StateFlow<String?> = _code.asStateFlow()

    val isSuccess: StateFlow<Boolean> = _isSuccess.asStateFlow()

    val requestBlockedSecs: StateFlow<Int> = _blockSecs.asStateFlow()

    /**
     * Read once at construction. A missing option falls back to 1 before the comparison with
     * PhoneValidationMode.SMS.mode.
     */
    private val smsMode: Boolean = SettingsManager.getIntOption(application, medorgId, SettingType.PhoneValidationMode, 1) == PhoneValidationMode.SMS.mode

    val phone: StateFlow<String?> = _phone.asStateFlow()

    val password: StateFlow<String?> = _password.asStateFlow()

    val isPhoneConfirmed: StateFlow<Boolean> = _isPhoneConfirmed.asStateFlow()

    val isPasswordSent: StateFlow<Boolean> = _isPasswordSent.asStateFlow()

    fun clearError() {
        _codeError.value = null
    }

    /**
     * Clears only the per-attempt result and keeps the phone, password and confirmation flags.
     * Every request method calls it before sending.
     */
    fun reset() {
        _isSuccess.value = false
        _code.value = null
        _codeError.value = null
    }

    /**
     * Clears everything, including the phone unless keepPhone is true, and then performs reset().
     */
    fun resetAll(keepPhone: Boolean = false) {
        _password.value = null
        _isPasswordSent.value = false
        _isPhoneConfirmed.value = false
        if (!keepPhone) {
            _phone.value = null
        }

        this.reset()
    }

    /**
     * Profile deletion works on db.mainUser. If no main user exists, the !! inside the coroutine
     * throws, and the catch turns that into a code error.
     */
    fun requestDeleteProfile() {
        this.reset()

        timer.start()

        scope.launch {
            try {
                val data = service.deleteUserRequest(DeleteUserRequest(
                    medorgId,
                    db.mainUser!!.Phone,
                    getUserBarcode(db.mainUser!!.PatientId)))

                // The code is stored even when success is false.
                _code.value = data.code

                if (!data.success) {
                    _codeError.value = "Неизвестная ошибка"
                }
            }
            catch (ex: Exception) {
                _codeError.value = "${application.resources.getString(R.string.sign_contract_get_code_error)}: ${ex.message}"
            }
        }
    }

    /**
     * Any response that does not throw counts as success, because the returned data is never
     * inspected.
     */
    fun confirmDeleteProfile(code: String) {
        scope.launch {
            try {
                val data = service.deleteUserConfirm(ConfirmDeleteUserRequest(
                    medorgId,
                    db.mainUser!!.Phone,
                    getUserBarcode(db.mainUser!!.PatientId),
                    code))

                _isSuccess.value = true
            }
            catch (ex: HttpException) {
                // A 401 or 403 means the code was rejected. HttpException must be caught before
                // the general Exception, or this branch would never run.
                if (ex.code() == 403 || ex.code() == 401) {
                    _codeError.value = application.getString(R.string.confirmation_code_error)
                }
                else {
                    _codeError.value = application.getString(R.string.unknown_error)
                }
            }
            catch (ex: Exception) {
                _codeError.value = application.getString(R.string.unknown_error)
            }
        }
    }

    fun requestSignDocument() {
        // This runs outside the coroutine, so a missing main user throws in the caller instead of
        // setting codeError.
        val phone = db.mainUser!!.Phone

        // The guid is Decode.MD5 applied to the phone joined with the keyForPhoneConfirmation
        // resource. The same derivation is used for reset and registration requests.
        val guid = Decode.MD5(phone + application.getString(R.string.keyForPhoneConfirmation))

        this.reset()

        timer.start()

        scope.launch {
            try {
                val data = service.requestSignDocumentConfirmationCode(SignDocumentRequest(
                    medorgId,
                    db.mainUser!!.Phone,
                    guid!!
                ))

                _code.value = data.code

                if (!data.success) {
                    _codeError.value = application.resources.getString(R.string.sign_contract_get_code_error)
                }
            }
            catch (ex: Exception) {
                _codeError.value = "${application.resources.getString(R.string.sign_contract_get_code_error)}: ${ex.message}"
            }
        }
    }

    fun confirmSignDocument(code: String) {
        // Clears the previous error before the attempt so the screen does not show it while the
        // call runs.
        _codeError.value = null

        scope.launch {
            try {
                val data = service.sendSignDocumentConfirmationCode(
                    SignDocumentConfirmationRequest(
                        medorgId,
                        db.mainUser!!.Phone,
                        code
                    )
                )

                if (data.success) {
                    // The confirmed code is what the signing call that follows sends (UserContractDialog)
                    _code.value = code
                    _isSuccess.value = true
                }
                else {
                    _codeError.value = application.getString(R.string.confirmation_code_error)
                }
            }
            catch (ex: Exception) {
                // The raw exception message is shown; if the exception has none, codeError becomes
                // null and no error appears.
                _codeError.value = ex.message
            }
        }
    }

    fun requestResetPassword(phone: String) {
        val guid = Decode.MD5(phone + application.getString(R.string.keyForPhoneConfirmation))

        this.reset()

        timer.start()

        // Resets the sent flag before the call, so it turns true only when this request reports
        // success.
        _isPasswordSent.value = false

        scope.launch {
            try {
                val data = service.resetPasswordRequest(
                    ForgotPasswordRequest(
                        medorgId,
                        phone,
                        guid!!,
                        application.getString(R.string.phone_prefix_for_token)
                    )
                )

                // As in the other request flows, the returned code is published whether or not
                // success is true.
                _code.value = data.code

                if (!data.success) {
                    _codeError.value = application.resources.getString(R.string.sign_contract_get_code_error)
                }
                else {
                    _isPasswordSent.value = true
                }
            }
            catch (ex: Exception) {
                _codeError.value = "${application.resources.getString(R.string.sign_contract_get_code_error)}: ${ex.message}"
            }
        }
    }

    fun confirmResetPassword(phone: String, code: String) {
        scope.launch {
            try {
                val data = service.resetPasswordConfirm(
                    ConfirmForgotPasswordRequest(
                        medorgId,
                        phone,
                        code,
                        application.getString(R.string.phone_prefix_for_token)
                    )
                )

                // Success is decided by the response flag, not only by the call completing without
                // an exception.
                if (data.success) {
                    _isSuccess.value = true
                    _password.value = data.password

                    // Unblocks an immediate new request after a successful reset. cancel() alone
                    // would leave the last ticked seconds in place.
                    timer.cancel()
                    _blockSecs.value = 0
                }
                else {
                    _codeError.value = application.getString(R.string.confirmation_code_error)
                }
            }
            catch (ex: Exception) {
                _codeError.value = ex.message
            }
        }
    }

    /**
     * Unlike the other request methods, this one never checks data.success; only an exception
     * produces an error.
     */
    fun requestRegisterPhone(phone: String) {
        val guid = Decode.MD5(phone + application.getString(R.string.keyForPhoneConfirmation))

        this.reset()

        timer.start()

        scope.launch {
            try {
                val data = service.registerPhoneRequest(
                    PhoneConfirmationRequest(
                        medorgId,
                        phone,
                        guid!!
                    )
                )

                _code.value = data.code
            }
            catch (ex: Exception) {
                _codeError.value = "${application.resources.getString(R.string.sign_contract_get_code_error)}: ${ex.message}"
            }
        }
    }

    fun confirmRegisterPhone(phone: String, code: String) {
        scope.launch {
            try {
                // CodeConfirmationRequest takes the code before the phone, which is the reverse of
                // the other confirmation requests.
                val data = service.registerPhoneConfirm(
                    CodeConfirmationRequest(
                        medorgId,
                        code,
                        phone,
                        application.getString(R.string.phone_prefix_for_token)
                    )
                )

                // Success sets both isSuccess and isPhoneConfirmed in one step, together with the
                // account-existence flag and the password from the response.
                _isSuccess.value = true
                _isPhoneConfirmed.value = true
                _isAccountExists.value = data.accountExist
                _password.value = data.password_test
                // Replaces the caller's phone with the value the server returns.
                _phone.value = data.phone
            }
            catch (ex: HttpException) {
                // Only 401 is treated as a wrong code here. Other HTTP statuses, including 403,
                // show the unknown-error message.
                if (ex.code() == 401) {
                    _codeError.value = application.getString(R.string.confirmation_code_error)
                }
                else {
                    _codeError.value = application.getString(R.string.unknown_error)
                }
            }
            catch (ex: Exception) {
                _codeError.value = ex.message
            }
        }
    }

    /**
     * Lets the screen store the phone directly, for example before a flow that needs it, without
     * going through registration.
     */
    fun setPhone(phone: String) {
        _phone.value = phone
    }

    fun isSMSMode(): Boolean {
        return smsMode;
    }
}
