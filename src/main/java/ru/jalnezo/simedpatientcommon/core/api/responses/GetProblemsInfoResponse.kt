/*
 * Wraps a list of ShortProblemInfo values; equality compares the whole list.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.ShortProblemInfo

data class GetProblemsInfoResponse(val problems:List<ShortProblemInfo>)
