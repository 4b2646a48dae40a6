/*
 * Serializable value pairing an Int clinic id with a Long problem id.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import kotlinx.serialization.Serializable

@Serializable
data class ProblemMessages(
    val clinicId: Int,
    val problemId: Long
) {
}
