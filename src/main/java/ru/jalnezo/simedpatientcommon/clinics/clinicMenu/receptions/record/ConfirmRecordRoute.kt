/*
 * A single serializable object with no properties, so it serializes with no fields.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import kotlinx.serialization.Serializable

@Serializable
public data object ConfirmRecordRoute {
}
