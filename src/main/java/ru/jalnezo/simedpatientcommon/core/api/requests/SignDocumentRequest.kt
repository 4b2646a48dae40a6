package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Запрос для запроса подписания договора или ДПБ
 */
data class SignDocumentRequest (
    val medorgId: Int,
    val phone: String,
    val guid: String
)
