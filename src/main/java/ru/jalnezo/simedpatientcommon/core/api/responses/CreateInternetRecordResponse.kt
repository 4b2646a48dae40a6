/*
 * Returns the new record's idr and guid alongside success, errorCode and a nullable errorMessage.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class CreateInternetRecordResponse (
    val idr:  Int,
    val guid: String,
    val errorMessage: String?,
    val errorCode: Int,
    val success: Boolean
)
