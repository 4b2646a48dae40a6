/*
 * Handles the response to cancelling a reception record. The payload is parsed from JSON into
 * CancelRecordResponseData, and unless it reports success a notification is stored and pushed.
 * notify broadcasts the reception-record action.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import ru.jalnezo.simedpatientcommon.core.actions.models.CancelRecordResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class CancelRecordHandler(context: Context) : ActionHandler(context) {

    override fun handle(action: PatientAction) {
        val jsonHelper = JsonHelper<CancelRecordResponseData>()
        val result = jsonHelper.ImportFromJSON(action.Data, CancelRecordResponseData::class.java)

        // A payload that fails to parse counts as failure. A non-empty error text is appended to
        // the title, so error "X" gives a title ending in ". X". A success produces no
        // notification.
        if (result?.success != true) {
            var errorMessage: CharSequence = ""
            if (result != null && !result.error.isNullOrEmpty()) {
                errorMessage = result.error
            }

            sendPushNotification(
                addNotificationToDatabase(
                    content = "Отмена записи на приём",
                    title = "Не удалось удалить запись на приём. $errorMessage",
                    actionName = "CancelRecordResponseAction"
                )
            )
        }
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.reception_record")
    }
}
