/*
 * Bundles medorg, barcode and phone with the id of a single promotion.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetPromotionRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val promoId: Int,
)
