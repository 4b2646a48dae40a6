/*
 * Groups reception records into three separate lists (waiting, approved and history), any of which
 * may be empty.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord

data class ReceptionRecordsResponse(
    val waiting: List<ReceptionRecord>,
    val approved: List<ReceptionRecord>,
    val history: List<ReceptionRecord>
)
