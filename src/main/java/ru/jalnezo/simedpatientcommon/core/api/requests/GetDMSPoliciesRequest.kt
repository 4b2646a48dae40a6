/*
 * Immutable request with medorgId, barcode and phone, with no defaults, so every field must be
 * passed.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetDMSPoliciesRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String
)
