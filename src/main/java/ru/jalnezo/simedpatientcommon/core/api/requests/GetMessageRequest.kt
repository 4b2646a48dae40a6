/*
 * Adds an Int messageId to the medorgId, barcode and phone fields; every field is required.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetMessageRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messageId: Int
)
