/*
 * Same shape as DeleteUserResponse: a nullable code string plus a success flag.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class ForgotPasswordResponse(val code: String?, val success: Boolean)
