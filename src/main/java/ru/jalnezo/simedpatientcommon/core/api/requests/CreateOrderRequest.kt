package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo

/**
 * sourceType - Тип источника
 * printFormType - Тип печатной формы
 */
data class CreateOrderRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val surname: String,
    val name: String,
    val patronimic: String,
    val bornDate: String,
    val sex: String,
    val recordGUID: String,
    val sourceType: Int,
    val returnLink: String? = null,
    var legalPerson: PersonInfo? = null,
    val identityDocument: IdentityDocument?,
    val printFormType: Int = 1
)
