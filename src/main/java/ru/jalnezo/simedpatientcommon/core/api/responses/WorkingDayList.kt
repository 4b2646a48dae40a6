/*
 * Holds one working-day entry: a FreeDay string and its Branch_ID.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class WorkingDayList(
    val FreeDay : String,
    val Branch_ID : Int
)
