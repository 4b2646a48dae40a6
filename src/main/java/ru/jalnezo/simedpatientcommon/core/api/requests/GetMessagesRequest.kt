/*
 * Adds an Int messageType and a Boolean onlyNew to medorgId, barcode and phone; all are required.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetMessagesRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messageType: Int,
    val onlyNew: Boolean
)
