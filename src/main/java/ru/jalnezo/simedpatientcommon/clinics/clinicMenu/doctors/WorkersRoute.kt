package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import kotlinx.serialization.Serializable

/**
 * The workers screen's route; every id defaults to 0 (no clinic, branch or preselected doctor).
 */
@Serializable
data class WorkersRoute(
    val clinicId: Int = 0,
    val branchId: Int = 0,
    val doctorId: Int = 0
)
