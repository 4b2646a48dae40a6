package ru.jalnezo.simedpatientcommon.core.entities.reception

/**
 * A document linked to a reception record (or a contract or signing request) by
 * receptionRecordGUID; a row of RECEPTION_DOCUMENT. documentPath is set once the file is saved
 * locally; data holds the content only while it is being written.
 */
class ReceptionDocumentEntity(
    @JvmField var id: Int,
    @JvmField var receptionRecordGUID: String?,
    @JvmField var documentGUID: String?,
    @JvmField var title: String?,
    @JvmField var fileName: String?,
    @JvmField var hash: String?,
    @JvmField var documentPath: String?
) {
    @JvmField
    var data: ByteArray? = null

    constructor(
        receptionRecordGUID: String?, documentGUID: String?, title: String?, fileName: String?, hash: String?,
        data: ByteArray?
    ) : this(0, receptionRecordGUID, documentGUID, title, fileName, hash, null) {
        this.data = data
    }

    constructor(
        receptionRecordGUID: String?, documentGUID: String?, title: String?, fileName: String?, hash: String?,
        documentPath: String?
    ) : this(0, receptionRecordGUID, documentGUID, title, fileName, hash, documentPath)
}
