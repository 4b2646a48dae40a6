/*
 * Bundles medorgId, branchId, barcode, phone and docId into one immutable value whose generated
 * equality compares all five.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ReceptionRecordByDocumentRequest (val medorgId: Int,
                                             val branchId: Int,
                                             val barcode: String,
                                             val phone: String,
                                             val docId: Int)
