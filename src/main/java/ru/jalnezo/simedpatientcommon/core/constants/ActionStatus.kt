/*
 * Maps integer codes 0 to 5 to named action states.
 */
package ru.jalnezo.simedpatientcommon.core.constants

enum class ActionStatus(
    val status : Int
) {
    Invalid(0),
    Sent(1),
    Success(2),
    Error(3),
    Lost(4),
    InternalError(5);

    companion object {
        @JvmStatic
        fun getActionStatus(status: Int): ActionStatus? = values().find { it.status == status }
    }
}
