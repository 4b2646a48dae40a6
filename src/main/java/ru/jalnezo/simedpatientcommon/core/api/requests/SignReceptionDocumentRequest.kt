package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 *  Запрос для подтверждения или запроса кода подписания анамнеза или формы у врача
 */
data class SignReceptionDocumentRequest (
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String,
    val requestType: Int,
    val code: String,
    val parentBarcode: String
)
