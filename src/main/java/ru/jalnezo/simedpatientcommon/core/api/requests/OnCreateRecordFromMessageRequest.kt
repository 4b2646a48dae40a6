/*
 * Request value combining medorgId, barcode and phone with two Int fields, messageId and idr.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class OnCreateRecordFromMessageRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messageId: Int,
    val idr: Int
)
