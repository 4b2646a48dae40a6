/*
 * Holds a signing result: nullable code, integer validationMode and success flag.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class SignDocumentResponse(val code: String?, val validationMode: Int, val success: Boolean)
