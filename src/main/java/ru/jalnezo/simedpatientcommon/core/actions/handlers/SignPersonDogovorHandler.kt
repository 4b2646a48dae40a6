/*
 * Records the outcome of a patient-contract signing action. The JSON in action.Data is parsed, and
 * the user's contract status is set from the result. Any signed documents that come back are
 * stored in the reception documents table. A chat notification with a push is then created, and
 * notify separately broadcasts SIGN_CONTRACT_RESULT so listeners can refresh.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.SignPersonDogovorResponseData
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

/**
 * Заполнить в БД информацию о подписанном договоре пациента с клиникой
 */
class SignPersonDogovorHandler(context: Context) : ActionHandler(context) {
    override fun handle(action: PatientAction) {
        val responseData =
            JsonHelper<SignPersonDogovorResponseData>().ImportFromJSON(action.Data, SignPersonDogovorResponseData::class.java)
        val barcode = action.ActionSourceData.Barcode
        // If the barcode maps to no user, the handler stops here: no status is written and no
        // notification or push is sent.
        val userId = getUserIdFromBarcode(barcode) ?: return

        // A null parse result is treated like a failed response that has no error text, so the
        // status is stored with a null message.
        if (responseData == null) { // Ошибка чтения из JSON
            db.setUserContractStatus(userId, ActionStatus.Error, null)
        } else {
            if (responseData.success) {
                db.setUserContractStatus(userId, ActionStatus.Success, null)
                val documentsDbHelper = ReceptionRecordDocumentsDBHelper(db)
                // Each signed document becomes one row keyed by this action's GUID. A successful
                // response with an empty list still sets Success but stores no documents.
                responseData.signedEDocuments.map {
                    val reinfodoc = ReceptionDocumentEntity(
                        action.ActionGUID, // Следует использовать не GUID сведений об амбулаторном посещении, а GUID результата запроса
                        it.guid,
                        it.name,
                        it.fileName,
                        it.hash,
                        if (it.data == null) {
                            null
                        } else {
                            // The document body arrives Base64-encoded and is stored as raw bytes;
                            // a null body stays null.
                            android.util.Base64.decode(it.data, android.util.Base64.DEFAULT)
                        }
                    )

                    documentsDbHelper.writeDocument(reinfodoc)
                }
            } else {
                // The server's error text is stored with the status. It is also reused below as
                // the chat message, which falls back to a generic text when the error is null.
                db.setUserContractStatus(userId, ActionStatus.Error, responseData.error)
            }
        }

        // Сообщение в чат
        val message =
            if (responseData == null) "Неизвестная ошибка"
            else if (responseData.success) "Просмотреть договор можно в профиле пациента."
            else responseData.error ?: "Неизвестная ошибка"
        // Заголовок сообщения в чате
        val messageTitle = if (responseData?.success == true)
            "Получен электронный экземпляр договора"
        else
            "Не удалось получить электронный экземпляр договора"

        // Добавить уведомление в БД
        val notification = addNotificationToDatabase(
            message,                             // сообщение в чате
            messageTitle,
            "SignPersonDogovorResponseAction",
            notificationType = if (responseData?.success == true) NotificationType.SignContractResult else NotificationType.Notification,
            userBarcode = action.ActionSourceData.Barcode
        )
        // Опубликовать push-уведомление
        sendPushNotification(notification)
    }

    override fun notify(action: PatientAction) {
        // Опубликовать Event
        sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.SIGN_CONTRACT_RESULT")
    }
}
