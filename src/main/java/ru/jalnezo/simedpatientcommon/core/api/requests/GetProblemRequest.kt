/*
 * Holds the medorg, barcode and phone values plus one problem id.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetProblemRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val problemId: Long,
)
