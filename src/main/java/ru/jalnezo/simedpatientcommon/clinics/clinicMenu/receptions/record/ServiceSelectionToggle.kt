/*
 * Builds a selection callback for the shared snapshot list of selected service ids. A true flag
 * appends the id, and false removes its first occurrence.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.runtime.snapshots.SnapshotStateList

import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

internal fun serviceSelectionToggle(
    selectedServices: SnapshotStateList<Int>
): (ServiceModel, Boolean) -> Unit {
    return { service: ServiceModel, selected: Boolean ->
        if (selected) {
            selectedServices.add(service.id)
        } else {
            selectedServices.remove(service.id)
        }
    }
}
