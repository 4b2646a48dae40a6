/*
 * Lists confirmation answers. Each has a numeric id and a matching Gson serialized name.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import com.google.gson.annotations.SerializedName

enum class ConfirmationState(
    val id: Int
) {
    /**
     * Gson writes and reads each constant by this quoted string, not by its Kotlin name, so keep
     * it equal to id.
     */
    @SerializedName("0")
    None(0),

    @SerializedName("11")
    Agree(11),

    @SerializedName("12")
    Disagree(12),

    @SerializedName("13")
    NoAnswer(13),

    @SerializedName("14")
    NeedOperatorHelp(14)
}
