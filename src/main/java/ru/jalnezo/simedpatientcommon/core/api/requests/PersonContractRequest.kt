/*
 * Holds medorgId, barcode, phone and a PersonInfo; legalPerson alone is mutable and starts null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.PersonInfo

data class PersonContractRequest(
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val person: PersonInfo,
    var legalPerson: PersonInfo? = null
)
