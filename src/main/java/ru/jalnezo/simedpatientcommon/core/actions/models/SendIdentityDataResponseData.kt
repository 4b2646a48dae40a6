/*
 * Carries an identity-data send result; here error is non-null and errorCode is already typed.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models

data class SendIdentityDataResponseData(
    val barcode: String,
    val success: Boolean,
    val error: String,
    val errorCode: SendIdentityDataResultErrorCodeType
)
