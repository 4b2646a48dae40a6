/*
 * Gives the outcome of a forgot-password confirmation, where password is nullable and may be
 * absent.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class ConfirmForgotPasswordResponse (
    val password: String?,
    val success: Boolean
)
