/*
 * Reports whether a record confirmation succeeded; errorMessage is nullable, and a Kotlin
 * constructor call that omits errorCode gets ConfirmInternetRecordError.None's code.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.constants.ConfirmInternetRecordError

data class ConfirmRecordMobileResponse (
    val errorMessage: String?,
    val errorCode: Int = ConfirmInternetRecordError.None.code,
    val success: Boolean
)
