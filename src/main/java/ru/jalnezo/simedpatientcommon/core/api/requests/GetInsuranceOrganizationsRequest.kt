/*
 * Immutable medorgId, barcode and phone request; copy() can change one field and keep the others.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetInsuranceOrganizationsRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String
)
