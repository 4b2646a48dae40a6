/*
 * Describes one basket line as a service id, a count and a price that may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class InternetEntryBasketService (
        val servId: Int,
        val count: Int,
        val price: Double?
)
