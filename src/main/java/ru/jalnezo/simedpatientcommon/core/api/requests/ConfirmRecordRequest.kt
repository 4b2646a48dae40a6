/*
 * Pairs a recordGUID with a ConfirmationState answer. The comment is nullable and may be left out.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ConfirmRecordRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String,
    val confirmationState: ConfirmationState,
    val comment: String?
)
