/*
 * Carries a problem's category id and message text, plus the medorg, barcode and phone fields.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CreateProblemRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val categoryId: Int,
    val message: String
)
