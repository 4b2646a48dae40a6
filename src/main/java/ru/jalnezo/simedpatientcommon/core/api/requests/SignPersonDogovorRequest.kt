package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 *  Запрос для подтверждения или запроса кода подписания договора или ДПБ
 */
data class SignPersonDogovorRequest (
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val requestType: Int,
    val code: String,
    val parentBarcode: String
)
