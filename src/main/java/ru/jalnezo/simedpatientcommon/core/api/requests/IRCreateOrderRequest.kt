/*
 * Gathers a patient's name, birth date and sex, optional phone and barcode, and nested person and
 * document data for an order request.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo

/**
 * legalPerson and identityDocument are var, so they can be set after construction; printFormType
 * defaults to 1.
 */
data class IRCreateOrderRequest (
    val medorgId : Int,
    val phone: String? = null,
    val barcode: String? = null,
    val surname: String,
    val name: String,
    val patronimic: String,
    val bornDate: String,
    val sex: String,
    var legalPerson: PersonInfo? = null,
    var identityDocument: IdentityDocument? = null,
    val printFormType: Int = 1,
    val idr:Int,
    val returnLink: String? = null
)
