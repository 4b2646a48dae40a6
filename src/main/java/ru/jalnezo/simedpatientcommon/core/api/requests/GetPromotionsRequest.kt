/*
 * Holds medorg, barcode and phone for a promotions query; the type and location filters default to
 * Any when the caller omits them.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.PromotionLocation
import ru.jalnezo.simedpatientcommon.core.entities.PromotionType

data class GetPromotionsRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val promotionType: PromotionType = PromotionType.Any,
    val location: PromotionLocation = PromotionLocation.Any
)
