/*
 * Holds three nullable, mutable values that all default to null, so a response with a missing
 * value still builds and that value simply reads as null.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models

import ru.jalnezo.simedpatientcommon.core.actions.models.ActionSourceData

data class CreateActionResponse(
    var Date: String? = null,
    var ActionGUID: String? = null,
    var ActionSourceData: ActionSourceData? = null,
)
