package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Запрос для подтверждения подписания договора или ДПБ
 */
data class SignDocumentConfirmationRequest (
    val medorgId: Int,
    val phone: String,
    val code: String,
)
