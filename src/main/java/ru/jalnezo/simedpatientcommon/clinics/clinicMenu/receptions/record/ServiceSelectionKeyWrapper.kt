/*
 * Turns a per-item key function into an index-based one. Each index must fall within items.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

internal fun serviceSelectionKeyWrapper(
    key: (item: ServiceModel) -> Any?,
    items: List<ServiceModel>
): (Int) -> Any? {
    return { index ->
        key(items[index])
    }
}
