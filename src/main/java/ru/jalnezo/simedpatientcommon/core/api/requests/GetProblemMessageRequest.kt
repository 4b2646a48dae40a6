package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Запрос конкретного сообщения в проблеме
 */
data class GetProblemMessageRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val problemMessageId: Long,
)
