/*
 * Immutable value of medorgId, barcode, phone, insOrgId and number, with optional dates and photo
 * data.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * beginDate, endDate, photo and photoFileName may each be null on its own; the other fields must
 * be given.
 */
data class SendDMSPolicyRequest (val medorgId: Int,
                                 val barcode: String,
                                 val phone: String,
                                 val insOrgId: Int,
                                 val number: String,
                                 val beginDate: String?,
                                 val endDate: String?,
                                 val photo: String?,
                                 val photoFileName: String?)
