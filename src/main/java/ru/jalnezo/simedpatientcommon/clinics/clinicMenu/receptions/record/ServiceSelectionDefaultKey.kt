package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import ru.jalnezo.simedpatientcommon.core.entities.ServiceModel

// Default content type: every service item gets the same (null) type.
internal fun serviceSelectionContentType(item: ServiceModel): Any? {
    // A null type puts every row in one reuse pool.
    return null
}
