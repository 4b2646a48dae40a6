/*
 * Request value combining medorgId, barcode and phone with two Int fields, promoId and idr.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class OnCreateRecordFromPromotionRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val promoId: Int,
    val idr: Int
)
