package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector
import ru.jalnezo.simedpatientcommon.core.entities.reception.DateTimeReceptionRecordCell

/**
 * Часть модуля: **Запись на прием**
 * Данный файл реализует механизм сброса выбора пользователя (время) и списка свободного времени.
 */
class ResetSelectionCollector(
    private val freeTimes: SnapshotStateList<DateTimeReceptionRecordCell>,
    private val isReady: MutableState<Boolean>,
    private val selectedTime: MutableState<DateTimeReceptionRecordCell?>,
) : FlowCollector<Int> {

    // Сброс выбранного времени и списка свободных окон времени, если пейджер уже готов
    override suspend fun emit(value: Int) {
        // Until the pager is ready, emissions are ignored, so settling on the first page does not
        // wipe anything. After that, every emitted value clears both, even a repeated index.
        if (isReady.value) {
            selectedTime.value = null
            freeTimes.clear()
        }
    }
}
