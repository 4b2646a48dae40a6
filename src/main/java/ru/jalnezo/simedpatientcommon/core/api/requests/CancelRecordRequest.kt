/*
 * Request body identifying the record to cancel by its GUID.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CancelRecordRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String
)
