/*
 * Serializable singleton with no properties, so it encodes with no fields.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import kotlinx.serialization.Serializable

@Serializable
data object SelectDoctorRoute
