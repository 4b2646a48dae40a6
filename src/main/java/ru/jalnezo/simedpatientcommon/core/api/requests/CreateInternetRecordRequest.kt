/*
 * Holds the values sent to create an internet record: identifiers, a date, contact details,
 * optional order and person fields, and a required list of service rows.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.constants.PaymentType

/**
 * Of the nullable fields, only timeInterval, orderSum, clientCardNumber and remote lack defaults,
 * so callers must pass them, even as null. paymentType defaults to the number of the Person
 * payment type.
 */
data class CreateInternetRecordRequest(
    val MEDORG_ID: Int,
    val DOCT_ID: Int,
    val BRA_ID: Int,
    val WORK_ID: Int,
    val Date: String,
    val timeInterval: String?,
    val Name: String,
    val Phone: String,
    val ReCaptcha: String? = null,
    val orderNumber: String?=null,
    val sberOrderNumber: String? = null,
    val orderDate: String? = null,
    val orderSum: Double?,
    val clientCardNumber: String?,
    val remote: Boolean?,
    val seoCode: String?=null,
    val firstName: String? = null,
    val middleName: String? = null,
    val lastName: String? = null,
    val birthday: String? = null,
    val parentCardNumber: String?=null,
    val paymentType: Int = PaymentType.Person.type,
    val services: List<InternetRecordContextRow>
) {}
