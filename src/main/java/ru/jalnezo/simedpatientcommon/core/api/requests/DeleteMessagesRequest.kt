/*
 * Carries a list of integer message ids together with the medorg, barcode and phone fields.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class DeleteMessagesRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messages: List<Int>
)
