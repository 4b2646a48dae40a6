/*
 * Serializable singleton with no fields; equality and toString come from data object.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import kotlinx.serialization.Serializable

@Serializable
data object ProblemsMenuRoute {
}
