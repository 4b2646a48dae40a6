package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Запрос параметров сервира
 */
data class GetOptionsRequest(val medorgId: Int)
