/*
 * Holds a uid string, an Int type and a content string.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class GetFromAppDataResponse(
    val uid: String,
    val type: Int,
    val content: String
)
