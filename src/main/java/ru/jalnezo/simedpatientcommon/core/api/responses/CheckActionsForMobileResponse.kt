/*
 * Lists the PatientAction objects found for a clinic id, plus the strings that matched no action.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction

data class CheckActionsForMobileResponse (
    val ClinicId: Int,
    val Actions: List<PatientAction>,
    val NotFoundedActions: List<String>
)
