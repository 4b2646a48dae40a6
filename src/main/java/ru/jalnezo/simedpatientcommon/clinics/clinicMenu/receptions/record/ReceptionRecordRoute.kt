/*
 * Serializable route with two integer ids, each defaulting to zero.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import kotlinx.serialization.Serializable

@Serializable
data class ReceptionRecordRoute(
    val medorgId: Int = 0,
    val branchId: Int = 0,
)
