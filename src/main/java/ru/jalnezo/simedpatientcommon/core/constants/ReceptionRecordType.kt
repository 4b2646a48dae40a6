/*
 * Names reception record kinds by integer code, 0 to 3, with Invalid at 0.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class ReceptionRecordType(val type : Int) {
    Invalid(0),
    Waiting(1),
    Approved(2),
    History(3)
}
