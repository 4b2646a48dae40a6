package ru.jalnezo.simedpatientcommon.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.jalnezo.simedpatientcommon.SLogger;
import ru.jalnezo.simedpatientcommon.core.entities.reception.ReceptionDocumentEntity;

/**
 * Reads and writes rows of the RECEPTION_DOCUMENT table, where documents are linked to a reception
 * record by reception_guid.
 */
public class ReceptionRecordDocumentsDBHelper {

    private final DBHelper _db;

    public ReceptionRecordDocumentsDBHelper(DBHelper db) {
        _db = db;
    }

    /**
     * Чтение всех документов, привязанных к записи.
     * @param receptionRecordGuid  - guid записи
     * @return список данных документов с данными
     */
    public List<ReceptionDocumentEntity> readAllDocumentsAtReceptionRecordGUID(String receptionRecordGuid) {
        String[] columns_all = DBContract.RECEPTION_DOCUMENT.allColumns;
        SQLiteDatabase db = _db.getReadableDatabase();
        // Prefixing "" turns a null guid into the string "null", so the query matches nothing
        // instead of failing.
        Cursor cursor = db.query("RECEPTION_DOCUMENT", columns_all, "reception_guid=?", new String[]{"" + receptionRecordGuid}, null, null, null);
        // readAllDocuments already closes the cursor; closing it again here has no effect.
        List<ReceptionDocumentEntity> result = readAllDocuments(cursor);
        cursor.close();
        return result;
    }

    /**
     * Чтение всех сохраненных документов пациентом
     * @param receptionRecordGuid - идентификатор записи
     * @param includeWithoutFilePath включить в список документы, которые ещё не загруженны (переданны с клиники, но ещё не загружены)
     * @return список сохраненных документов
     */
    public List<ReceptionDocumentEntity> readSavedDocumentsAtReceptionRecordGUID(String receptionRecordGuid, Boolean includeWithoutFilePath) {
        // Any exception is logged, and the documents collected so far are returned, possibly an
        // empty list.
        List<ReceptionDocumentEntity> result = new ArrayList<>();
        // Skips the document data column, so that large contents are not loaded just to list
        // documents.
        String[] columns_without_data = DBContract.RECEPTION_DOCUMENT.columns_without_documents;
        SQLiteDatabase db = _db.getReadableDatabase();
        try {
            Cursor cursor = db.query("RECEPTION_DOCUMENT", columns_without_data, "reception_guid=?", new String[]{"" + receptionRecordGuid}, null, null, null);
            List<ReceptionDocumentEntity> list = readAllDocuments(cursor);
            cursor.close();

            if (list == null) {
                return new ArrayList<>();
            }

            for (ReceptionDocumentEntity doc : list) {
                // A document with no local path has not been downloaded yet and is kept only when
                // includeWithoutFilePath is true; a null flag throws on unboxing and ends up in
                // the catch block.
                if (TextUtils.isEmpty(doc.documentPath) && !includeWithoutFilePath) {
                    continue;
                }

                result.add(doc);
            }
        } catch (Exception ex) {
            SLogger.e("DB", "Ошибка во время чтения сохраненных документов. " + ex.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Чтение данных из БД по идентификатору документа
     * @param documentGUID - идентификатор документа
     * @return список найденных документов
     */
    public List<ReceptionDocumentEntity> readDocumentsAtDocumentGUID(String documentGUID) {
        String[] columns_all = DBContract.RECEPTION_DOCUMENT.allColumns;
        SQLiteDatabase db = _db.getReadableDatabase();
        // May return several rows, since document_guid is filtered without reception_guid.
        Cursor cursor = db.query("RECEPTION_DOCUMENT", columns_all, "document_guid=?", new String[]{"" + documentGUID}, null, null, null);
        List<ReceptionDocumentEntity> result = readAllDocuments(cursor);
        cursor.close();
        return result;
    }

    /**
     * Запись в БД данных Документа
     * @param documentEntity - данные мед. документа
     * @return документ с присвоенным идентификатором
     */
    public ReceptionDocumentEntity writeDocument(ReceptionDocumentEntity documentEntity) {
        SLogger.i(this.getClass().getSimpleName(), "Сохранение документа: " + documentEntity.title);
        SQLiteDatabase db = _db.getWritableDatabase();
        // Создаем объект для данных
        ContentValues cv = new ContentValues();

        cv.put("document_guid", documentEntity.documentGUID);
        cv.put("reception_guid", documentEntity.receptionRecordGUID);
        cv.put("document_title", documentEntity.title);
        cv.put("document_file_name", documentEntity.fileName);
        cv.put("document_hash", documentEntity.hash);
        cv.put("document_data", documentEntity.data);
        cv.put("document_path", documentEntity.documentPath);

        // Вставляем данные в таблицу
        long result = db.insert("RECEPTION_DOCUMENT", null, cv);
        if(result!=-1) {
            documentEntity.id = (int) result;
        }
        return documentEntity;
    }

    /**
     * Обновление в БД данных Документа при том что он уже может существовать
     * @param documentEntity - данные мед. документа
     * @param oldDoc - старый GUID документа
     * @return обновлённый документ
     */
    public ReceptionDocumentEntity updateDocument(ReceptionDocumentEntity documentEntity, String oldDoc) {

        // Errors are logged and swallowed, so the caller gets back the unchanged entity.
        try {
            SQLiteDatabase db = _db.getWritableDatabase();
            documentEntity = updateDocument(db, documentEntity, oldDoc);
        } catch (Exception ex) {
            SLogger.e("DB", "Ошибка при обновлении документа" + ex.getMessage());
            ex.printStackTrace();
        }

        return documentEntity;
    }

    /**
     * Обновление в БД данных Документа при том что он уже может существовать
     * @param db - база данных
     * @param documentEntity - данные мед. документа
     * @param oldDOC - старый документ (GUID), нужен на случай обновления самого документа по GUID (если GUID документа изменился)
     * @return обновлённый документ
     */
    public ReceptionDocumentEntity updateDocument(SQLiteDatabase db, ReceptionDocumentEntity documentEntity, String oldDOC) throws Exception {
        try {
            SLogger.i(this.getClass().getSimpleName(), "Изменение  документа: " + documentEntity.title + " | " + documentEntity.fileName + " | " + documentEntity.documentPath);

            // Создаем объект для данных
            ContentValues cv = new ContentValues();

            // Заполняем значения документа
            cv.put("document_data", documentEntity.data);
            cv.put("document_path", documentEntity.documentPath);
            cv.put("document_guid", documentEntity.documentGUID);
            cv.put("document_hash", documentEntity.hash);

            // Обновляем данные в таблице
            String whereClause = "document_guid= ? and reception_guid= ?";
            // Rows are matched by the old guid, so a changed documentGUID is written into the row.
            // A null reception guid matches no row. The entity keeps its row id: update returns
            // only the count of changed rows.
            db.update("RECEPTION_DOCUMENT", cv, whereClause, new String[] { String.valueOf(oldDOC), documentEntity.receptionRecordGUID });
            return documentEntity;
        } catch (Exception ex) {
            SLogger.e("DB", "Ошибка при обновлении документа" + ex.getMessage());
            throw ex;
        }
    }

    /**
     * Looks up columns by name for each row, so it works with both the full and the reduced column
     * sets. Missing columns give 0, an empty string, or a null path or data. Closes the cursor.
     */
    public List<ReceptionDocumentEntity> readAllDocuments(Cursor cursor) {
        List<ReceptionDocumentEntity> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            int idColIndex = cursor.getColumnIndex("_id");
            int file_name_colIndex = cursor.getColumnIndex("document_file_name");
            int data_colIndex = cursor.getColumnIndex("document_data");
            int hash_colIndex = cursor.getColumnIndex("document_hash");
            int document_guid_colIndex = cursor.getColumnIndex("document_guid");
            int reception_guid_colIndex = cursor.getColumnIndex("reception_guid");
            int title_colIndex = cursor.getColumnIndex("document_title");
            int document_file_path_colIndex = cursor.getColumnIndex("document_path");

            int id =  idColIndex >= 0 ? cursor.getInt(idColIndex) : 0;
            String fileName = "";
            String hash = "";
            String documentGUID = document_guid_colIndex >= 0 ? cursor.getString(document_guid_colIndex) : "";
            String receptionGUID = reception_guid_colIndex >= 0 ? cursor.getString(reception_guid_colIndex) : "";
            String title = title_colIndex >= 0 ? cursor.getString(title_colIndex) : "";
            String path = document_file_path_colIndex >= 0 ? cursor.getString(document_file_path_colIndex) : null;
            byte[] data = null;
            if (file_name_colIndex >= 0) {
                fileName = cursor.getString(file_name_colIndex);
            }
            // Данные документа читаются только с полным набором колонок
            if (data_colIndex >= 0) {
                data = cursor.getBlob(data_colIndex);
            }

            if (hash_colIndex >= 0) {
                hash = cursor.getString(hash_colIndex);
            }

            ReceptionDocumentEntity document = new ReceptionDocumentEntity(id, receptionGUID, documentGUID, title, fileName, hash, path);
            document.data = data;
            list.add(document);
        }
        cursor.close();
        return list;
    }

}
