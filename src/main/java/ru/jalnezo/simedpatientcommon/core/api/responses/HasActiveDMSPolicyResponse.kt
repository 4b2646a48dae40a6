package ru.jalnezo.simedpatientcommon.core.api.responses

/**
 * Holds medorgId, barcode and phone alongside the hazActiveDMSPolicy boolean flag.
 */
data class HasActiveDMSPolicyResponse(val medorgId: Int,val barcode: String,val phone: String, val hazActiveDMSPolicy: Boolean)
