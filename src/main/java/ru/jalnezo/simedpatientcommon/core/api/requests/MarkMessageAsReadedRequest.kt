/*
 * Immutable request value naming one message by a Long problemMessageId, together with medorgId,
 * barcode and phone.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class MarkMessageAsReadedRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val problemMessageId: Long
)
