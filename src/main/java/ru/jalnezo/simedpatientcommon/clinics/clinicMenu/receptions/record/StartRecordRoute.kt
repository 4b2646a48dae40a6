/*
 * Serializable singleton with no arguments, usable as a type-safe route key.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import kotlinx.serialization.Serializable

@Serializable
data object StartRecordRoute
