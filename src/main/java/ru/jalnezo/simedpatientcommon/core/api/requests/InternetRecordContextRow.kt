/*
 * Immutable value pairing an Int number and servId with a fractional Double count and a cost that
 * may be null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class InternetRecordContextRow(
    val number: Int,
    val servId: Int,
    val count: Double,
    val cost: Double?
)
