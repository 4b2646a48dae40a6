/*
 * Groups medorgId, barcode, phone, token and appName; appType is "Android" unless a caller passes
 * another value.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class RegisterDeviceRequest (val medorgId: Int, val barcode: String, val phone: String,
                                  val token: String, val appName: String, val appType: String = "Android")
