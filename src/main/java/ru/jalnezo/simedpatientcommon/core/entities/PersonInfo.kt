/*
 * Holds a person's name parts, birth date, sex, barcode and optional identity document.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class PersonInfo(
    val surname: String,
    val name: String,
    val patronimic: String,
    val bornDate: String,
    val sex: String,
    val barcode: String,
    val identityDocument: IdentityDocument?,
)
