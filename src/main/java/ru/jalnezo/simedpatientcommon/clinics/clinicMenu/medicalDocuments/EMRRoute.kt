/*
 * Serializable singleton key that names the EMR destination in type-safe navigation.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import kotlinx.serialization.Serializable

@Serializable
data object EMRRoute
