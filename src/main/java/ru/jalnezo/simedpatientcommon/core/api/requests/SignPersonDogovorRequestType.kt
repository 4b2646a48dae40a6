package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Тип запроса для агрегации запроса/подтверждения подписания договора и ДПБ
 */

enum class SignPersonDogovorRequestType (val type: Int) {
    /**
     * Requests carry the numeric type in requestType, not the enum name.
     */
    sign (1),
    request (2)
}
