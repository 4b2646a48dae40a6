/*
 * Payment states whose Gson names are their code digits, so the JSON value 2 maps to Allow.
 */
package ru.jalnezo.simedpatientcommon.core.constants

import com.google.gson.annotations.SerializedName

enum class PaymentState(val state : Int) {
    @SerializedName("1")
    NotAllow(1),
    @SerializedName("2")
    Allow(2),
    @SerializedName("3")
    Paid(3);

    companion object {
        /**
         * Unknown codes fall back to NotAllow instead of null.
         */
        fun fromInt(state: Int): PaymentState = PaymentState.values().firstOrNull { it.state == state } ?: NotAllow
    }
}
