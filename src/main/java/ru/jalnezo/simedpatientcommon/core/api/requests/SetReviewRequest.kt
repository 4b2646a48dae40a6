package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 *  Запрос для отправки отзыва по оказанной услуге
 */
data class SetReviewRequest (
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val recordGUID: String,
    val rating: Int?,
    val review: String?,
)
