/*
 * Pairs a ChatMessage with the id of the problem it belongs to.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage

data class AddMessageToProblemResponse(
    val problemId: Long,
    val message: ChatMessage
)
