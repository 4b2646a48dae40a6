/*
 * Immutable request carrying medorgId, barcode and phone; instances are equal when all three
 * fields match.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetClientCardInfoRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String
)
