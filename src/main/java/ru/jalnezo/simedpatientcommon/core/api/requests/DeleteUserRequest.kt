/*
 * Groups medorg id, phone and barcode; unlike the neighbouring requests, phone comes before
 * barcode in the constructor.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class DeleteUserRequest(val medorgId: Int, val phone: String, val barcode: String)
