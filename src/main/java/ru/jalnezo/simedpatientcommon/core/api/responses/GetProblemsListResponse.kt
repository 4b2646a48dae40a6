/*
 * Wraps a list of ProblemInfo values from the feedback problems models.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo

data class GetProblemsListResponse(val problems:List<ProblemInfo>)
