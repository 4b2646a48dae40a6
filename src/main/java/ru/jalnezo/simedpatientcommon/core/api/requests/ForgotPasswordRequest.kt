/*
 * Bundles medorg id, phone, guid and medorg domain; as a data class, equality compares all four.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class ForgotPasswordRequest(val medorgId: Int, val phone: String, val guid: String, val medorgDomain :  String)
