package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * Запрос проблем пациента
 * @param medorgId медорг пациента
 * @param phone телефон
 */
data class GetProblemsListRequest(val medorgId: Int, val barcode: String, val phone: String)
