/*
 * Draws one chip per free time slot and keeps the chosen slot in shared state, so a click here is
 * seen by any other code holding that state.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell

/**
 * Часть модуля: **Запись на прием**
 * Данный файл определяет содержимое ряда чипов для выбора свободного времени.
 */
class DateTimeChipsContent(
    private val freeTimes: SnapshotStateList<DateTimeReceptionRecordCell>,
    private val selectedTime: MutableState<DateTimeReceptionRecordCell?>,
) {

    /**
     * Must be called inside a FlowRow's scope.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun FlowRowScope.Content() {
        // Selection matches on date and start time rather than object equality; each click handler
        // is remembered per slot, so recomposition reuses it.
        freeTimes.forEach { freeTime ->
            DateTimeChip(
                selected = selectedTime.value?.date == freeTime.date && selectedTime.value?.time_start == freeTime.time_start,
                label = freeTime.time_start,
                onClick = remember(freeTime) { { selectedTime.value = freeTime } }
            )
        }
    }
}
