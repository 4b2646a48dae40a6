/*
 * Serializable singleton with no properties; all references are the same instance.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import kotlinx.serialization.Serializable

@Serializable
data object SelectServicesRoute
