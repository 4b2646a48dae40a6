/*
 * Request value combining medorgId, barcode and phone with an Int promoId and no idr field.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class OnGoToRecordFromPromotionRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val promoId: Int
)
