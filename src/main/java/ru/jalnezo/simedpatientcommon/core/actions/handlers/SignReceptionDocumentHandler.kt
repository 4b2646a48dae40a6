/*
 * Applies the result of a reception document signing action. The JSON in action.Data is parsed,
 * and the sign status plus any returned signed documents are saved synchronously. A coroutine on
 * the IO dispatcher then fetches the related reception record to word a chat notification, stores
 * that notification and sends a push. Because this work is launched and not awaited, handle
 * returns before the notification exists. notify broadcasts SIGN_RECEPTION_DOCUMENT_RESULT.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import android.util.Base64

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.SignReceptionDocumentResponseData
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper
import ru.jalnezo.simedpatientcommon.utils.DateUtils

class SignReceptionDocumentHandler(context: Context) : ActionHandler(context) {
    /**
     * Scope on the IO dispatcher for the network lookup and notification work in handle. It is
     * created per handler instance, and nothing here cancels it.
     */
    val scope = CoroutineScope(Dispatchers.IO)
    val service: ApiService = ApiClient.getService(context)

    override fun handle(action: PatientAction) {
        // 1. Разбираем JSON из поля Data
        val responseData =
            JsonHelper<SignReceptionDocumentResponseData>().ImportFromJSON(action.Data, SignReceptionDocumentResponseData::class.java)

        // 2. Сохраним данные в БД
        if (responseData == null) {
            // Обновить в БД информацию о подписи электронного документа по ActionGUID (отсутствует GUID)
            db.setReceptionSignStatusAtAction(
                action.ActionGUID,
                ActionStatus.InternalError,
                null
            )
        } else {
            // On both success and failure the status row is found by the document GUID from the
            // response. Only the unparsable case above falls back to the action GUID, since no
            // document GUID is known then.
            if (responseData.success) {
                // Обновить в БД информацию о подписи электронного документа по GUID:
                db.setReceptionSignStatus(
                    responseData.guid,
                    ActionStatus.Success,
                    null
                )
                val documentsDbHelper = ReceptionRecordDocumentsDBHelper(db)
                // Each signed document is stored under the action GUID, with its Base64 body
                // decoded to bytes, or null when no body came. An empty list stores nothing.
                responseData.signedEDocuments.map {
                    val signedDocument = ReceptionDocumentEntity(
                        action.ActionGUID,                      // не GUID сведений об амбулаторном посещении, а GUID отложенного действия (action)
                        it.guid,
                        it.name,
                        it.fileName,
                        it.hash,
                        if (it.data == null) {
                            null
                        } else {
                            Base64.decode(it.data, Base64.DEFAULT)
                        }
                    )

                    documentsDbHelper.writeDocument(signedDocument)
                }
            } else {
                // On failure the server error text is kept with the status, and the same text
                // becomes the chat body below.
                db.setReceptionSignStatus(responseData.guid, ActionStatus.Error, responseData.error)
            }
        }

        // 3. Асинхронно создаем уведомление и PUSH-уведомление
        scope.launch {
            // Загрузим через API сведения об амбулаторном посещении, к которому относится документ, чтобы сформулировать текст сообщения
            var receptionRecord: ReceptionRecord? = null
            try {
                // The request identifies the visit by clinic, barcode, phone and the response
                // GUID. When the response could not be parsed, an empty GUID is sent.
                val receptionRecordRequest = ReceptionRecordRequest(
                    action.ActionSourceData.ClinicId,
                    0,
                    action.ActionSourceData.Barcode,
                    action.ActionSourceData.Phone,
                    responseData?.guid ?: ""
                )
                // Any exception from this call is swallowed, which leaves receptionRecord null, so
                // the body falls back to the generic text below.
                receptionRecord = service.getUserReceptionRecord(
                    receptionRecordRequest
                )
            } catch (e: Exception) {
                // Без сведений о посещении используется общий текст сообщения
            }

            // Заголовок сообщения в чате
            val messageTitle = when {
                // This branch covers both a null parse result and success == false.
                responseData?.success != true -> {
                    "Не удалось загрузить электронный документ"
                }
                // This branch is reached only when success is true, so responseData is non-null
                // here. For example, 2 signed documents give the plural title, while 1 or 0 give
                // the singular.
                responseData?.signedEDocuments!!.size > 1 -> {
                    "Загружены электронные документы"
                }
                else -> {
                    "Загружен электронный документ"
                }
            }

            // Сообщение в чат
            val messageBody = when {
                responseData?.success != true -> {
                    responseData?.error ?: "Неизвестная ошибка"
                }
                receptionRecord != null -> {
                    // With a fetched visit, the body names the visit's date. For example, 3
                    // documents give the plural phrase followed by the reformatted visit date.
                    val receivedText = if (responseData!!.signedEDocuments.size > 1)
                        "Получены электронные документы"
                    else
                        "Получен электронный документ"
                    "$receivedText по посещению от ${
                        DateUtils.reformatDate(
                            receptionRecord.date
                        )
                    }"
                }
                else -> {
                    "Просмотреть документы можно на странице посещения"
                }
            }


            // 4. Добавим уведомление в БД
            val notification = addNotificationToDatabase(
                messageBody,                                                           // сообщение в чате
                messageTitle,
                "SignReceptionDocumentResponseAction",
                0,
                responseData?.guid ?: "",
                NotificationType.SignReceptionDocumentResult,
                action.ActionSourceData.Barcode
            )

            // 5. Оповестить пользователя о событии
            sendPushNotification(notification)
        }
    }

    override fun notify(action: PatientAction) {
        // Опубликовать Event
        sendBroadcast("ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT")
    }
}
