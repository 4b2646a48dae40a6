/*
 * Pairs medorgId and phone with a guid string in one immutable value.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class PhoneConfirmationRequest(val medorgId: Int, val phone: String, val guid: String)
