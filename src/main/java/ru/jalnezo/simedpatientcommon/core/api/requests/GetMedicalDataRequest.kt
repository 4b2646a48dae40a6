/*
 * Adds a recordGUID string to the medorgId, barcode and phone fields; none has a default.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetMedicalDataRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String
)
