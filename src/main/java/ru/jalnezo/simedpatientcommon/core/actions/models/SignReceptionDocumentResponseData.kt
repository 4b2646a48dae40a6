/*
 * Carries the outcome of signing a reception document, keyed by guid; error is nullable here,
 * unlike the dogovor result.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models

import ru.jalnezo.simedpatientcommon.core.entities.EDocumentItem

data class SignReceptionDocumentResponseData(
    val guid: String,
    val success: Boolean,
    val error: String?,
    val signedEDocuments: List<EDocumentItem>
)
