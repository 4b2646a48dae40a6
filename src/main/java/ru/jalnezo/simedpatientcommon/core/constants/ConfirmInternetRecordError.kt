/*
 * Names record-confirmation error outcomes by code; the codes are not contiguous: 0, 1, 10, 100.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class ConfirmInternetRecordError(val code : Int) {
    None(0),
    RecordNotFound(1),
    IncorrectData(10),
    Other(100)
}
