/*
 * Request value combining medorgId, barcode and phone with an Int messageId and no idr field.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class OnGoToRecordFromMessageRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val messageId: Int
)
