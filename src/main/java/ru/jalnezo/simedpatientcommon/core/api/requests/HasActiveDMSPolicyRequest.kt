/*
 * Bundles an Int organisation id with barcode, phone and date strings for an active-policy check.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class HasActiveDMSPolicyRequest (
    val medorgId : Int,
    val barcode: String,
    val phone: String,
    val date: String
)
