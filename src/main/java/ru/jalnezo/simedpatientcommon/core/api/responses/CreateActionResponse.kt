package ru.jalnezo.simedpatientcommon.core.api.responses

import com.google.gson.annotations.SerializedName
import ru.jalnezo.simedpatientcommon.core.actions.models.ActionSourceData

/**
 * Capitalized property names match the wire field names of this response; actionGUID is sent as
 * ActionGUID.
 */
data class CreateActionResponse (
    val Date: String,
    @SerializedName("ActionGUID") val actionGUID: String,
    val ActionSourceData: ActionSourceData
)
