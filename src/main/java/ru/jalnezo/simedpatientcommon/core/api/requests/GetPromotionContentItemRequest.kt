/*
 * Bundles medorg, barcode and phone with the id of one promotion content item.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetPromotionContentItemRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val promoContId: Int,
)
