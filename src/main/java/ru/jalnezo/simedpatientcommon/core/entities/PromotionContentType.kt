/*
 * Gson maps the serialized names "0" to "3" onto these constants, and type holds the same number.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import com.google.gson.annotations.SerializedName

enum class PromotionContentType(val type: Int) {
    @SerializedName("0")
    Any(0),

    @SerializedName("1")
    ExternalLink(1),

    @SerializedName("2")
    SimpleMessage(2),

    @SerializedName("3")
    MultipageMessage(3),
}
