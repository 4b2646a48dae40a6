/*
 * Records the clinic's answer to submitted identity-document data. The payload is parsed into
 * SendIdentityDataResponseData, and the user is found by the barcode in the action source. That
 * user's identity-document status becomes InternalError if parsing failed, and otherwise Success
 * or Error. No notification is created; notify only broadcasts SEND_IDENTITY_DOCUMENT_RESULT.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.SendIdentityDataResponseData
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

/**
 * Обработчик отправки данных документа
 */
class SendIdentityDataHandler(context: Context) : ActionHandler(context) {

    override fun handle(action: PatientAction) {
        val jsonHelper = JsonHelper<SendIdentityDataResponseData>()
        val result = jsonHelper.ImportFromJSON(
            action.Data,
            SendIdentityDataResponseData::class.java
        )

        val userBarcode = action.ActionSourceData.Barcode
        val userId = getUserIdFromBarcode(userBarcode)

        // If the barcode resolves to no user, or the lookup throws, the result is dropped and no
        // status changes.
        if (userId != null) {
            if (result == null) {
                db.setUserIdentityDocumentStatus(
                    userId,
                    ActionStatus.InternalError,
                    null
                )
            } else {
                // The server's error text is passed only for a failed result; on success the
                // message argument is null.
                db.setUserIdentityDocumentStatus(
                    userId,
                    if (result.success) ActionStatus.Success else ActionStatus.Error,
                    if (!result.success) result.error else null
                )
            }
        }
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT")
    }
}
