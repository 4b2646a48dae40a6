/*
 * Serializable route arguments for services; each id defaults to 0.
 */
package ru.jalnezo.simedpatientcommon.clinics.service

import kotlinx.serialization.Serializable

@Serializable
data class ServicesRoute (
    val clinicId: Int = 0,
    val branchId: Int = 0,
    val doctorId: Int = 0
)
