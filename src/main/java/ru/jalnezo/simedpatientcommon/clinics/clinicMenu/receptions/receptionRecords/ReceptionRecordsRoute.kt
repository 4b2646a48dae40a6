/*
 * Serializable data holding clinic and branch ids plus a single-record flag.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so it can be built with no arguments.
 */
@Serializable
data class ReceptionRecordsRoute(
    val clinicId: Int = 0,
    val branchId: Int = 0,
    val singleRecordMode: Boolean = false
)
