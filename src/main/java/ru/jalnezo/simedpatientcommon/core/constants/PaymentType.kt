/*
 * Names payment kinds by integer code, 0 to 6, with None at 0.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class PaymentType(val type: Int) {
    None(0),
    Person(1),
    Organization(2),
    DMS(3),
    OMS(4),
    Budget(5),
    Free(6)
}
