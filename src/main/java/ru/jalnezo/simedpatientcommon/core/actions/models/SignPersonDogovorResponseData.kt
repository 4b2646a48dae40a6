/*
 * Carries the outcome of the dogovor signing: a non-null error string and the signed EDocumentItem
 * list.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models

import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem

data class SignPersonDogovorResponseData(
    val success: Boolean,
    val error: String,
    val signedEDocuments: List<EDocumentItem>
)
