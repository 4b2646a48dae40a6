/*
 * Same as the single check but with a list of GUIDs, which may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CheckActionsForMobileRequest (
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val GUIDs: List<String>?
)
