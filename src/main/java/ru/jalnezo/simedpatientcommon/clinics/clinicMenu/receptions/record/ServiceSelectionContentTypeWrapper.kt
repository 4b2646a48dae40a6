/*
 * Adapts a per-item content-type function to the index-based form a lazy list expects, looking up
 * items at each index.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

internal fun serviceSelectionContentTypeWrapper(
    contentType: (item: ServiceModel) -> Any?,
    items: List<ServiceModel>
): (Int) -> Any? {
    return { index ->
        contentType(items[index])
    }
}
