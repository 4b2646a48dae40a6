/*
 * Holds one PatientAction together with a flag telling whether the action was found.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction

class CheckActionForMobileResponse(
    val Action: PatientAction,
    val ActionNotFound: Boolean
)
