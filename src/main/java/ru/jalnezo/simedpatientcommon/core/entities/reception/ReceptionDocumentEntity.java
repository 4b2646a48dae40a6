package ru.jalnezo.simedpatientcommon.core.entities.reception;

/**
 * A document linked to a reception record (or a contract or signing request) by
 * receptionRecordGUID; a row of RECEPTION_DOCUMENT. documentPath is set once the file is saved
 * locally; data holds the stored content when the row is read with all its columns.
 */
public class ReceptionDocumentEntity {
    public int id;
    public String receptionRecordGUID;
    public String documentGUID;
    public String title;
    public String fileName;
    public String hash;
    public String documentPath;
    public byte[] data;

    public ReceptionDocumentEntity(int id, String receptionRecordGUID, String documentGUID, String title,
                                   String fileName, String hash, String documentPath) {
        this.id = id;
        this.receptionRecordGUID = receptionRecordGUID;
        this.documentGUID = documentGUID;
        this.title = title;
        this.fileName = fileName;
        this.hash = hash;
        this.documentPath = documentPath;
    }

    public ReceptionDocumentEntity(String receptionRecordGUID, String documentGUID, String title,
                                   String fileName, String hash, byte[] data) {
        this(0, receptionRecordGUID, documentGUID, title, fileName, hash, null);
        this.data = data;
    }

    public ReceptionDocumentEntity(String receptionRecordGUID, String documentGUID, String title,
                                   String fileName, String hash, String documentPath) {
        this(0, receptionRecordGUID, documentGUID, title, fileName, hash, documentPath);
    }
}
