/*
 * Pairs a worker identifier with that worker's list of working-day entries.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class WorkerWorkingDays(
    val Work_ID : Int,
    val WorkingDayList : List<WorkingDayList>,
)
