/*
 * Booking target kinds, keyed by the same number both in Gson names and in fromInt.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import com.google.gson.annotations.SerializedName

enum class PromotionRecordType(val type: Int) {
    @SerializedName("0")
    Any(0),

    @SerializedName("1")
    Worker(1),

    @SerializedName("2")
    Doctor(2),

    @SerializedName("3")
    Service(3);

    companion object {
        private val map = values().associateBy(PromotionRecordType::type)

        /**
         * Looks the number up in a map built once from values(). An unknown number such as 7 gives
         * null.
         */
        fun fromInt(type: Int): PromotionRecordType? = map[type]
    }
}
