package ru.jalnezo.simedpatientcommon.core.api.responses

/**
 * Модель данных, описывающая ответ сервера на запрос на отправление смс для подписи документа
 * @property [success] Флаг удачности
 */
data class SignDocumentConfirmationRequestResponse(val success: Boolean)
