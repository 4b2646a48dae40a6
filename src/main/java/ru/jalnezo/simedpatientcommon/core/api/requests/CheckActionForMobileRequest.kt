/*
 * Request body with one GUID to check, alongside medorg, barcode and phone.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CheckActionForMobileRequest (
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val GUID: String
)
