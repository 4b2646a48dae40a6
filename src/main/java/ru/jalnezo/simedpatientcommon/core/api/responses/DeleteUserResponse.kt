/*
 * Pairs a success flag with a code string that may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class DeleteUserResponse(val code: String?, val success: Boolean)
