/*
 * Request body carrying typed content under a uid for app data.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class AddToAppDataRequest (
    val medorgId: Int,
    val barcode: String,
    val phone: String,
    val uid: String,
    val type: Int,
    val content: String,
)
