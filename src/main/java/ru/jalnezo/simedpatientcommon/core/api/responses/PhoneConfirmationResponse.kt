package ru.jalnezo.simedpatientcommon.core.api.responses

/**
 * Модель данных, описывающая ответ сервера на запрос подтверждения номера телефона
 * @property [phone] Подтверждаемый номер телефона
 * @property [code] Код подтверждения из смс сообщения
 */
data class PhoneConfirmationResponse(val code: String?, val phone: String)
