/*
 * One reception slot: date, start and end times, free flag, branch.
 */
package ru.jalnezo.simedpatientcommon.core.entities.reception

data class DateTimeReceptionRecordCell(
    val date: String,
    val time_start: String,
    val time_end: String,
    val free: Boolean,
    val branch_id: Int
)
