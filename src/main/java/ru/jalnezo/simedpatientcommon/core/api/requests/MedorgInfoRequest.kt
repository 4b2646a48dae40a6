/*
 * Immutable request value holding two Int identifiers, medorgId and branchId; as a data class, it
 * compares equal by both fields.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class MedorgInfoRequest(
    val medorgId: Int,
    val branchId: Int
)
