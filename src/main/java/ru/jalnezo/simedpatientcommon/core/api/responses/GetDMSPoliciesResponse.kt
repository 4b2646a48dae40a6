/*
 * Shares medorgId, barcode and phone with GetClientCardInfoResponse and adds a list of DMSPolicy
 * entries.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.DMSPolicy

data class GetDMSPoliciesResponse(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val dmsPolicies: List<DMSPolicy>
)
