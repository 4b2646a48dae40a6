/*
 * Carries a policy-send result; its raw errorCode maps through
 * SendDMSPolicyResultErrorCodeType.getByValue, which gives null for unknown codes.
 */
package ru.jalnezo.simedpatientcommon.core.actions.models

data class SendDMSPolicyResponseData(
    val barcode: String,
    val id: Int,
    val insOrgId: Int,
    val number: String,
    val beginDate: String?,
    val endDate: String?,
    val success: Boolean,
    val error: String?,
    val errorCode: Int
)
