/*
 * Carries medorgId, barcode, phone and recordGUID, plus paymentType as a plain Int code.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.constants.PaymentType

data class ConfirmRecordMobileRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String,
    val paymentType: Int = PaymentType.Person.type
)
