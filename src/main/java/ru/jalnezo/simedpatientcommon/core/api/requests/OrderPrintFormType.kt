package ru.jalnezo.simedpatientcommon.core.api.requests

/**
 * The type number is the wire value; reordering entries does not change it.
 */
enum class OrderPrintFormType(val type: Int){
    TovCheck(1), // Кассовый чек
    TovCheckPersonContract(2) // Кассовый чек с договором
}
