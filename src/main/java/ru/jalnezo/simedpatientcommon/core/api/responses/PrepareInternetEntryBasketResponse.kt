/*
 * Carries the sum and sumDiscount amounts as Double values alongside the list of basket services.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.api.requests.InternetEntryBasketService

data class PrepareInternetEntryBasketResponse(
    val sum: Double,
    val sumDiscount: Double,
    val services: List<InternetEntryBasketService>
)
