/*
 * Immutable medorgId, branchId, barcode and phone, with no docId or guid field.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ReceptionRecordsRequest (val medorgId: Int, val branchId: Int, val barcode: String,
                                    val phone: String)
