/*
 * Names record-creation error outcomes by code; the codes are not contiguous: 0, 1, 10, 100.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class CreateInternetRecordError(val type : Int) {
    None(0),
    TimeIsBusy(1),
    IncorrectData(10),
    Other(100)
}
