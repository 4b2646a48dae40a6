/*
 * Immutable value pairing medorgId, branchId, barcode and phone with a guid.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ReceptionRecordRequest (val medorgId: Int, val branchId: Int,
                                   val barcode: String, val phone: String, val guid: String)
