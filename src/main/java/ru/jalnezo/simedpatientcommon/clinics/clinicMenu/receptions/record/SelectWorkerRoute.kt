/*
 * Serializable value holding one Boolean, which is encoded along with it.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import kotlinx.serialization.Serializable

/**
 * As a data class, two instances are equal only when useBranchSelect matches.
 */
@Serializable
data class SelectWorkerRoute(val useBranchSelect: Boolean)
