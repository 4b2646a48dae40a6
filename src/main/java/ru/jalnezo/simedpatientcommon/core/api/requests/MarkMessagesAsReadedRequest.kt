/*
 * Request value carrying medorgId, barcode and phone with a list of Int message ids; nothing here
 * stops the list from being empty.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class MarkMessagesAsReadedRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messages: List<Int>
)
