/*
 * Applies the clinic's answer to a submitted DMS policy. The JSON payload is parsed into
 * SendDMSPolicyResponseData, and the policy stored under the action GUID is overwritten with the
 * returned fields. Its status becomes Success or Error, or InternalError when parsing fails. In
 * every case sendNotification then stores and pushes a notification built from the same result,
 * and getErrorMessage supplies the error text for both the status and the notification. notify
 * broadcasts SEND_DMS_DATA_RESULT.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.SendDMSPolicyResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.SendDMSPolicyResultErrorCodeType
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.DMSPolicy
import ru.jalnezo.simedpatientcommon.core.entities.InsuranceOrganization
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class SendDMSDataHandler(context: Context) : ActionHandler(context) {

    override fun handle(action: PatientAction) {
        val jsonHelper = JsonHelper<SendDMSPolicyResponseData>()
        val result = jsonHelper.ImportFromJSON(action.Data, SendDMSPolicyResponseData::class.java)

        if (result != null) {
            val actionGUID = action.ActionGUID
            // The insurer is rebuilt from its id alone with an empty name, and a null policy
            // number becomes an empty string.
            val policy = DMSPolicy(
                result.id,
                InsuranceOrganization(result.insOrgId, ""),
                result.number ?: "",
                result.beginDate,
                result.endDate
            )
            db.updateDMSPolicy(actionGUID, policy)
            // The status row also receives the returned id; its message is null when the result
            // succeeded.
            db.setDMSPolicyStatus(
                action.ActionGUID,
                if (result.success) ActionStatus.Success else ActionStatus.Error,
                getErrorMessage(result),
                result.id
            )
        } else {
            // An unparsable payload sets InternalError with no message and no id.
            db.setDMSPolicyStatus(action.ActionGUID, ActionStatus.InternalError, null, null)
        }

        sendNotification(result)
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.simedpatientcommon.SEND_DMS_DATA_RESULT")
    }

    private fun getErrorMessage(result: SendDMSPolicyResponseData): String? {
        if (result.success) return null

        // Known codes map to a fixed sentence and anything else to an empty string. The server's
        // error text is then appended, with a space if both are present. For example,
        // RejectedByOperator with error "Y" gives "Отклонено оператором. Y", and an unknown code
        // with no error text gives "", not null.
        val errorCode = SendDMSPolicyResultErrorCodeType.getByValue(result.errorCode)
        var errorMessage = when (errorCode) {
            SendDMSPolicyResultErrorCodeType.InsuranceOrganizationMismatch -> "Указана некорректная страховая компания."
            SendDMSPolicyResultErrorCodeType.RejectedByOperator -> "Отклонено оператором."
            SendDMSPolicyResultErrorCodeType.InternalError -> "Внутренняя ошибка."
            else -> ""
        }

        if (!result.error.isNullOrEmpty()) {
            if (errorMessage.isNotEmpty()) {
                errorMessage += " "
            } else {
                errorMessage = ""
            }
            errorMessage += result.error
        }

        return errorMessage
    }

    private fun sendNotification(result: SendDMSPolicyResponseData?) {
        val title: String
        val content: String

        when {
            result == null -> {
                title = "Не удалось добавить полис ДМС"
                content = "Не удалось добавить полис ДМС из-за внутренней ошибки. Попробуйте повторить позднее."
            }

            result.success -> {
                // For example, number 123 gives "Ваш полис ДМС #123 подтвержден клиникой."; with a
                // null number the "#… " part is left out.
                content = StringBuilder().append("Ваш полис ДМС ").also {
                    if (result.number != null) {
                        it.append("#${result.number} ")
                    }
                    it.append("подтвержден клиникой.")
                }.toString()
                title = "Ваш полис подтвержден клиникой"
            }

            else -> {
                // Uses the same error text that handle stored with the Error status.
                content = getErrorMessage(result) ?: "Неизвестная ошибка. Попробуйте повторить позднее."
                title = "Ваш полис отклонен клиникой"
            }
        }

        sendPushNotification(
            addNotificationToDatabase(
                title = title,
                content = content,
                actionName = "SendDMSResponseAction"
            )
        )
    }
}
