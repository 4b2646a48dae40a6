/*
 * Carries the same four fields as CodeConfirmationRequest, declared in another order, so
 * destructuring positions differ.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ConfirmForgotPasswordRequest(
    val medorgId: Int,
    val phone: String,
    val code: String,
    val medorgDomain: String,
)
