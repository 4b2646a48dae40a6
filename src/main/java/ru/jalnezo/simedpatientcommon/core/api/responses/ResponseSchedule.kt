/*
 * Holds one schedule: its ids, its date and its begin and end times as plain strings, plus its
 * reception cells.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell

data class ResponseSchedule(
    val worker_id: Int,
    val sched_id: Int,
    val medorg_id: Int,
    val branch_id: Int,
    val doctor_id: Int,
    val time_begin: String,
    val time_end: String,
    val date: String,
    val cells: List<DateTimeReceptionRecordCell>
)
