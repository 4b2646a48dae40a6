/*
 * Holds card details for one medorgId: barcode, phone, a Double discount, a bonus point count and
 * two flags.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class GetClientCardInfoResponse(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val discount: Double,
    val bonusPoints: Int,
    val useBonusPoints: Boolean,
    val contractSigned: Boolean
)
