/*
 * Serializable one-flag value; showProblems falls back to false when omitted from input.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import kotlinx.serialization.Serializable

@Serializable
data class ProblemsRoute(
    val showProblems: Boolean = false
) {
}
