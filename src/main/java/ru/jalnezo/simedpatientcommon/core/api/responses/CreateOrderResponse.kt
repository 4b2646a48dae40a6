/*
 * Holds a create-order reply: an internetEntryGUID string with its Order and DocumentData.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.Order
import ru.jalnezo.simedpatientcommon.core.entities.DocumentData

data class CreateOrderResponse(
    val internetEntryGUID: String,
    val order: Order,
    val document: DocumentData,
)
