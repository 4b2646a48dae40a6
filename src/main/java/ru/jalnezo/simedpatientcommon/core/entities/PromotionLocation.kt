/*
 * Gson maps the serialized names "0" and "1" onto these placements.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import com.google.gson.annotations.SerializedName

enum class PromotionLocation(val location: Int) {
    @SerializedName("0")
    Any(0),

    @SerializedName("1")
    MainScreenTop(1),
}
