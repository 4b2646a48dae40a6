/*
 * Carries one Long problemId; data-class equality compares only that id.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class CreateProblemResponse(
    val problemId: Long
)
