/*
 * Numeric promotion kinds, with Any at 0. Gson maps the serialized names "0" to "3" onto the
 * constants, and type keeps the same number.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import com.google.gson.annotations.SerializedName

enum class PromotionType(val type: Int) {
    @SerializedName("0")
    Any(0),

    /**
     * Рекламная статья
     */
    @SerializedName("1")
    Advertising(1),

    /**
     * Акция
     */
    @SerializedName("2")
    PromoAction(2),

    /**
     * Статья
     */
    @SerializedName("3")
    Article(3),
}
