/*
 * Bundles medorgId, medorgDomain, phone and code into one immutable value with generated equality.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class CodeConfirmationRequest(
    val medorgId: Int,
    val code: String,
    val phone: String,
    val medorgDomain: String
)
