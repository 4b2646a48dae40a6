/*
 * Bundles medorgId, barcode, phone and promoId into one immutable value.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class OnShowPromotionRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val promoId: Int
)
