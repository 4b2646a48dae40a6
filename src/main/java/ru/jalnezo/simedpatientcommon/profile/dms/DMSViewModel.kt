/*
 * Holds the screen state for a user's DMS insurance policies and moves it between the backend
 * service, the local database and the UI through read-only StateFlows. Submitting a policy sends
 * it to the server, registers the returned action GUID, saves a Sent copy locally and then
 * refreshes. Loading policies shows local data first, then reconciles it with the server list. The
 * update method is the shared refresh step: it rereads the database and rebinds the selected
 * policy by action GUID, and both sending and deletion go through it.
 */
package ru.jalnezo.simedpatientcommon.profile.dms

import android.app.Application
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.requests.GetDMSPoliciesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.HasActiveDMSPolicyRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.SendDMSPolicyRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization
import ru.jalnezo.simedpatientcommon.core.entities.InsurancePolicy
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel
import ru.jalnezo.simedpatientcommon.utils.DateUtils

class DMSViewModel(application: Application) : BaseViewModel(application) {
    /**
     * Singleton fetched once per view model; sendDMS registers each new request with it under the
     * GUID the server returns.
     */
    private val actionsModel: ActionsService = ActionsService.getInstance()

    /**
     * The policy currently selected or just submitted; update swaps it for the stored copy with
     * the same action GUID.
     */
    private val _currentPolicy = MutableStateFlow<InsurancePolicy?>(null)
    private val _isSendingData = MutableStateFlow(false)
    private val _sendDataError = MutableStateFlow<String?>(null)
    private val _dmsPolicies = MutableStateFlow<List<InsurancePolicy>>(emptyList())
    private val _isLoadingPolicies = MutableStateFlow(false)
    private val _dmsPoliciesError = MutableStateFlow<String?>(null)
    // Публичные StateFlow для отслеживания состояния
    val isSendingData: StateFlow<Boolean> = _isSendingData.asStateFlow()
    val sendDataError: StateFlow<String?> = _sendDataError.asStateFlow()
    val isLoadingPolicies: StateFlow<Boolean> = _isLoadingPolicies.asStateFlow()
    val dmsPolicies: StateFlow<List<InsurancePolicy>> = _dmsPolicies.asStateFlow()
    val dmsPoliciesError: StateFlow<String?> = _dmsPoliciesError.asStateFlow()
    val currentPolicy: StateFlow<InsurancePolicy?> = _currentPolicy.asStateFlow()

    fun sendDMS(
        user: UserDataModel,
        company: InsuranceOrganization,
        number: String,
        startDate: String?,
        endDate: String?,
        image: ImageBitmap?
    ) {
        // Raised before launching so observers see the sending state at once; the finally block
        // clears it on both success and failure.
        _isSendingData.value = true
        scope.launch {
            try {
                val userBarcode = getUserBarcode(user.PatientId)
                // The image is Base64-encoded and given a fixed PNG file name only when present;
                // without an image both fields are sent as null.
                val response = service.sendDMSPolicy(
                    SendDMSPolicyRequest(
                        medorgId,
                        userBarcode,
                        user.Phone,
                        company.id,
                        number,
                        startDate,
                        endDate,
                        if (image != null) ImageHelper.ImageToBase64(image.asAndroidBitmap()) else null,
                        if (image != null) "image.png" else null
                    )
                )
                actionsModel.registerAction(
                    response.actionGUID,
                    userBarcode,
                    PatientActionType.send_dms_policy_request
                )
                // Saved locally with status Sent and the action GUID taken from the server
                // response.
                val policy = InsurancePolicy(
                    actionGuid = response.actionGUID,
                    userId = user.PatientId,
                    dateStart = startDate,
                    dateEnd = endDate,
                    number = number,
                    company = company,
                    status = ActionStatus.Sent
                )
                // Добавляем полис в локальную БД
                db.addDMSPolicy(policy)

                _currentPolicy.value = policy
                _sendDataError.value = null
                // Refreshes the list and rebinds the current policy to its stored version.
                update(user.PatientId)
            } catch (e: Exception) {
                // Only the message is kept; steps already done before the failure, such as action
                // registration, are not undone.
                _sendDataError.value = e.message
            } finally {
                _isSendingData.value = false
            }
        }
    }

    fun setCurrentPolicy(policy: InsurancePolicy?) {
        _currentPolicy.value = policy
    }

    fun getUserDMSPolicies(user: UserDataModel) {
        _isLoadingPolicies.value = true
        scope.launch {
            try {
                // Local policies are published first so the list has content while the server
                // request is pending.
                val localPolicies = db.getDMSPolicies(user.PatientId)
                _dmsPolicies.value = localPolicies

                val response =
                    service.getUserDMSPolicies(
                        GetDMSPoliciesRequest(
                            medorgId,
                            getUserBarcode(user.PatientId),
                            user.Phone
                        )
                    )

                val remotePoliciesIds = response.dmsPolicies
                // Ids still in this set after the loop exist locally but not on the server.
                // Example: local ids 1, 2, 3 and remote ids 2, 4 insert policy 4 and leave 1 and
                // 3.
                val localPoliciesIdsSet = localPolicies.map { it.id }.toHashSet()
                for (remotePolicy in remotePoliciesIds) {
                    // remove returns false when the id was not stored locally, so only policies
                    // new to this device are inserted, each with a random action GUID and status
                    // Success.
                    if (!localPoliciesIdsSet.remove(remotePolicy.id)) {
                        db.addDMSPolicy(
                            InsurancePolicy(
                                id = remotePolicy.id,
                                actionGuid = UUID.randomUUID().toString(),
                                userId = user.PatientId,
                                company = remotePolicy.insuranceOrganization,
                                dateStart = remotePolicy.beginDate,
                                dateEnd = remotePolicy.endDate,
                                number = remotePolicy.number,
                                status = ActionStatus.Success
                            )
                        )
                        // на случай, если организация-страховщик отсутствует в локальной БД - пытаемся добавить
                        try {
                            // A failing organization insert does not stop the loop; the policy row
                            // is already written.
                            db.addInsuranceOrganization(remotePolicy.insuranceOrganization)
                        } catch (e: Exception) {
                            // ошибку добавления игнорируем
                        }
                    }
                }
                // полисы, которые есть в локальной БД, но отсутствуют на сервере, помечаем как недействительные
                // (внутренняя ошибка), если их статус пуст или успешен
                for (id in localPoliciesIdsSet) {
                    val localPolicy = localPolicies.firstOrNull { it.id == id } ?: continue
                    // Only policies with no status or Success are invalidated; entries still Sent
                    // or in another state keep their status, so pending submissions are not
                    // overwritten.
                    if (localPolicy.status == null || localPolicy.status == ActionStatus.Success) {
                        db.setDMSPolicyStatus(
                            localPolicy.actionGuid,
                            ActionStatus.InternalError,
                            "Полис недействителен. Внутренняя ошибка.",
                            id
                        )
                    }
                }
                // Reread from the database so the list includes inserted policies and changed
                // statuses.
                _dmsPolicies.value = db.getDMSPolicies(user.PatientId)
                _dmsPoliciesError.value = null
            } catch (e: Exception) {
                Log.e("DMSViewModel", "Failed to fetch user policies: $e")
                // Local policies published earlier stay visible alongside the error.
                _dmsPoliciesError.value = e.message
            } finally {
                _isLoadingPolicies.value = false
            }
        }
    }

    fun deleteDMS(userId: Int, dmsActionGuid: String?) : Boolean{
        // Rejects non-positive user ids and missing GUIDs without touching the database.
        if (userId <= 0 || dmsActionGuid.isNullOrEmpty()) return false
        return try {
            // The deletion itself runs synchronously; only the refresh is launched, so the
            // returned value reflects the database result directly.
            val success = db.deleteDMSPolicy(dmsActionGuid)
            scope.launch {
                update(userId)
                if (success) {
                    // Cleared after update, because update leaves the old selection in place when
                    // it finds no policy with a matching GUID.
                    _currentPolicy.value = null
                }
            }
            success
        } catch (e: Exception) {
            false
        }
    }

    suspend fun hasActiveDMSPolicy(userId: Int): Boolean {
        return try {
            // Sends the main user's phone rather than a phone for userId, together with today's
            // date from DateUtils.
            val response = service.checkActiveDMSPolicy(
                HasActiveDMSPolicyRequest(
                    medorgId,
                    getUserBarcode(userId),
                    getMainUserPhone(),
                    DateUtils.getCurrentDateString()
                )
            )
            response.hazActiveDMSPolicy
        } catch (e: Exception) {
            // Any failure reports false, so callers cannot tell a failed request from having no
            // active policy.
            false
        }
    }

    fun update(userId: Int) {
        // Non-positive ids are ignored, leaving the state unchanged.
        if (userId <= 0) return
        // Database errors are swallowed, leaving the previous list and selection in place.
        try {
            _dmsPolicies.value = db.getDMSPolicies(userId)
            // The selection is replaced only when a policy with the same action GUID exists;
            // otherwise the old object stays.
            _currentPolicy.value?.let { current ->
                val policy = _dmsPolicies.value.firstOrNull { it.actionGuid == current.actionGuid }
                if (policy != null) {
                    _currentPolicy.value = policy
                }
            }
        } catch (_: Exception) {
        }
    }

    fun reset(){
        // Clears the list and its error only; the current policy and the loading and sending flags
        // keep their values.
        _dmsPolicies.value = emptyList()
        _dmsPoliciesError.value = null
    }
}
