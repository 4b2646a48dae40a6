/*
 * Request body for appending a message to a problem, sent as text unless contentType is given.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType

data class AddMessageToProblemRequest (
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val problemId: Long,
    val message: String,
    val contentType: MessageContentType = MessageContentType.Text,
)
