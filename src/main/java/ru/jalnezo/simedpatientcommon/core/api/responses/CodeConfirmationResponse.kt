/*
 * Returns medorgId, code and phone with a flag telling whether an account already exists.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class CodeConfirmationResponse (
    val medorgId: Int,
    val code : String,
    val phone : String,
    val accountExist: Boolean,
    val password_test : String? //  need for test only
)
