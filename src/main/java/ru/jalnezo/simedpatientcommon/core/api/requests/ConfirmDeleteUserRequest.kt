/*
 * Holds medorgId, phone, barcode and code. Unlike the sibling confirmation requests, it has a
 * barcode and no medorgDomain.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ConfirmDeleteUserRequest(
    val medorgId: Int,
    val phone: String,
    val barcode: String,
    val code: String,
)
