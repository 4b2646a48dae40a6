/*
 * Payment options with integer codes; toPaymentType maps PayByDMS to the DMS payment type and
 * every other value, None included, to Person.
 */
package ru.jalnezo.simedpatientcommon.core.models

import ru.jalnezo.simedpatientcommon.core.constants.PaymentType

//способ оплаты
enum class PaymentMethod(val method:Int) {
    None(0),
    NoPayment(1),
    PayLater(2),
    PayNow(3),
    PayByDMS(4);

    fun toPaymentType() : PaymentType {
        return when(this)
        {
            PayByDMS -> PaymentType.DMS
            else -> PaymentType.Person
        }
    }
}
