package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.actions.models.ActionSourceData

/**
 * Capitalized property names match the wire field names of this response.
 */
data class CreateActionResponse (
    val Date: String,
    val ActionGUID: String,
    val ActionSourceData: ActionSourceData
)
