/*
 * Wraps a list of Promotion values as a single value-compared object.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.Promotion

data class GetPromotionsResponse(val promotions:List<Promotion>)
