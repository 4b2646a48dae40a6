/*
 * Adds a uid string and an Int type to the medorgId, barcode and phone fields; all are required.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetFromAppDataRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val uid: String,
    val type: Int
)
