/*
 * Holds medorgId with surname, name, patronimic, bornDate and sex as non-null Strings.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class PersonalAgreementRequest(
    val medorgId: Int,
    val surname: String,
    val name: String,
    val patronimic: String,
    val bornDate: String,
    val sex: String
)
