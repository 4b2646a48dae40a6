/*
 * Serializable route with no arguments; as a data object it has one shared instance.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import kotlinx.serialization.Serializable

@Serializable
data object SelectDateTimeRoute
