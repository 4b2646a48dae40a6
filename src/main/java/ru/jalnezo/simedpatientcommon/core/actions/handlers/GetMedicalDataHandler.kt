/*
 * Processes a medical-data response. The JSON payload is parsed into MedicalDataResponseData, and
 * its items are reconciled with the documents already stored for the reception record given by
 * result.guid. A parse failure or an unsuccessful result stores and pushes a single error
 * notification. On success each item is matched first by hash and then by file name, which decides
 * whether the stored document is kept, reset or newly inserted. One MedicalRecord notification per
 * item is tied to the user's barcode. notify broadcasts the reception-record-documents action.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import java.io.File
import ru.jalnezo.simedpatientcommon.core.actions.models.MedicalDataItem
import ru.jalnezo.simedpatientcommon.core.actions.models.MedicalDataResponseData
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.database.ReceptionRecordDocumentsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class GetMedicalDataHandler(context: Context) : ActionHandler(context) {

    override fun handle(action: PatientAction) {
        val receptionRecordDocumentsDbHelper = ReceptionRecordDocumentsDBHelper(db)
        val jsonHelper = JsonHelper<MedicalDataResponseData>()
        val result = jsonHelper.ImportFromJSON(action.Data, MedicalDataResponseData::class.java)

        val docsExists = mutableListOf<MedicalDataItem>()
        // The barcode from the action source attributes each per-item notification to that user.
        val userBarcode = action.ActionSourceData.Barcode

        when {
            result == null -> {
                sendPushNotification(
                    addNotificationToDatabase(
                        title = "Не удалось получить медицинские данные",
                        content = "Не удалось загрузить выписку. Попробуйте повторить позднее.",
                        actionName = "GetMedicalDataResponseAction"
                    )
                )
            }

            !result.success -> {
                sendPushNotification(
                    addNotificationToDatabase(
                        title = "Не удалось получить медицинские данные",
                        content = "Не удалось загрузить выписку. ${result.error ?: ""}",
                        actionName = "GetMedicalDataResponseAction"
                    )
                )
            }

            else -> {
                // Read once before the loop, so rows written for earlier items are not seen by the
                // find calls for later items in the same response.
                val docsInDB = receptionRecordDocumentsDbHelper.readAllDocumentsAtReceptionRecordGUID(result.guid)

                for (resultItem in result.items) {
                    val doc = docsInDB.find { it.hash == resultItem.hash }
                    // An item whose hash matches a stored document that has a file on disk leaves
                    // the database untouched.
                    if (doc != null && isDocExists(doc)) {
                        docsExists.add(resultItem)
                    } else {
                        // A stored document with the same file name is reused: its data and path
                        // are cleared and it takes the item's hash and GUID. It is then updated
                        // together with the GUID it had before the change.
                        val docWithTheSameName = docsInDB.find { it.fileName == resultItem.fileName }
                        if (docWithTheSameName != null) {
                            val docGUID = docWithTheSameName.documentGUID
                            docWithTheSameName.data = null
                            docWithTheSameName.documentPath = null
                            docWithTheSameName.hash = resultItem.hash
                            docWithTheSameName.documentGUID = resultItem.guid
                            receptionRecordDocumentsDbHelper.updateDocument(docWithTheSameName, docGUID)
                        } else {
                            // With no match by hash or by name, a new row is written under the
                            // response's record GUID, with its last constructor argument null.
                            receptionRecordDocumentsDbHelper.writeDocument(
                                ReceptionDocumentEntity(
                                    result.guid,
                                    resultItem.guid,
                                    resultItem.name,
                                    resultItem.fileName,
                                    resultItem.hash,
                                    null as String?
                                )
                            )
                        }
                    }

                    // A notification is stored and pushed for every item, including those already
                    // present. objectType 3 with the item GUID as objectId identifies the item.
                    sendPushNotification(
                        addNotificationToDatabase(
                            title = "Получены медицинские данные",
                            content = resultItem.name,
                            actionName = "GetMedicalDataResponseAction",
                            objectType = 3,
                            objectId = resultItem.guid.toString(),
                            notificationType = NotificationType.MedicalRecord,
                            userBarcode = userBarcode
                        )
                    )
                }
            }
        }
    }

    override fun notify(action: PatientAction) {
        sendBroadcast("ru.jalnezo.reception_record_documents")
    }

    /**
     * A document counts as existing only when its path is non-empty and a regular file exists at
     * filesDir joined with its documentGUID. The join is plain string concatenation, so any
     * separator must be part of filesDir.
     */
    private fun isDocExists(doc: ReceptionDocumentEntity): Boolean {
        if (!doc.documentPath.isNullOrEmpty()) {
            val existingFile = File(dataManager.filesDir + doc.documentGUID)
            return existingFile.exists() && existingFile.isFile
        }
        return false
    }
}
