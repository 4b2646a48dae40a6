package ru.jalnezo.simedpatientcommon.core.entities

import com.google.gson.annotations.SerializedName

/**
 * Этими типами определяется дальнейший порядок заполнения полей и показа экранов при записи
 */
enum class ServiceKindProcessType(val value: Int) {

    /**
     * Сначала сотрудник, потом вид услуг
     */
    @SerializedName("1")
    WorkerServices(1),

    /**
     * Сначала вид услуг, потом сотрудник
     */
    @SerializedName("2")
    ServicesWorker(2);

    /**
     * There is no constant for 0 or for an unknown value, so fromInt returns null for those and
     * callers must handle null.
     */
    companion object {

        /**
         * entries is scanned on every call; with two constants this is a short linear search.
         */
        fun fromInt(value: Int) = ServiceKindProcessType.entries.firstOrNull { it.value == value }
    }
}
