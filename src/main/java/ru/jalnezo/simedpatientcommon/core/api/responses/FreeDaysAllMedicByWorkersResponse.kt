/*
 * Wraps a single list of WorkerWorkingDays entries in a data class.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class FreeDaysAllMedicByWorkersResponse(
    val WorkerWorkingDaysList: List<WorkerWorkingDays>
)
