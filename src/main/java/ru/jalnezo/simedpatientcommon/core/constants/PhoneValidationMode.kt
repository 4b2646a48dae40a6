/*
 * Two phone validation modes; fromInt reads a prebuilt map and returns null for other codes.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class PhoneValidationMode(val mode : Int) {
    SMS(1),
    Call(2);

    companion object {
        private val map = values().associateBy(PhoneValidationMode::mode)
        fun fromInt(mode: Int) = map[mode]
    }
}
