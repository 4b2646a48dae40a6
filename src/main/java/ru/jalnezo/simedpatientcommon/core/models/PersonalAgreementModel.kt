/*
 * Fetches the user's consent to personal data processing and exposes it, or a failure message, as
 * observable state. requestPersonalAgreement clears both flows. It then launches a coroutine on
 * the inherited scope, builds a request from medorgId and the user's surname, name, patronymic,
 * birthdate and sex string, and calls the service. It publishes the returned document, or a fixed
 * error text if anything throws.
 */
package ru.jalnezo.simedpatientcommon.core.models

import android.app.Application
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.core.api.requests.PersonalAgreementRequest
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

/**
 * ViewModel для загрузки согласия на обработку персональных данных
 */
class PersonalAgreementModel(application: Application) : BaseViewModel(application) {

    private val TAG = "PersonalAgreementModel"

    private val _text = MutableStateFlow<DocumentData?>(null)
    private val _error = MutableStateFlow<String?>(null)

    val text: StateFlow<DocumentData?> = _text.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()

    fun requestPersonalAgreement(user: UserDataModel){
        // Clearing both first lets observers read a null text with a null error as loading, and
        // drops the result of any earlier call.
        _text.value = null
        _error.value = null

        scope.launch {
            try {
                val request = PersonalAgreementRequest(
                    medorgId,
                    user.Surname,
                    user.Name,
                    user.Patronymic,
                    user.Birthdate,
                    user.sexString
                )
                val response = service.getPersonalAgreement(request)
                _text.value = response.document

            } catch (e: Exception){
                _error.value = "Невозможно загрузить согласие об обработке персональных данных. Повторите попытку позднее."
                Log.e(TAG, "Failed to get personal agreement: $e")
            }
        }
    }

}
