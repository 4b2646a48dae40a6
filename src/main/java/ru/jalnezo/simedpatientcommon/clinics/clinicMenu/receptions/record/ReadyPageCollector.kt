package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Часть модуля: **Запись на прием**
 * Сборщик событий, определяющий момент готовности пейджера дат.
 *
 * @param pagerState Состояние прокрутки контейнера для отслеживания текущей позиции слайдера.
 * @param isReady Флаг готовности компонента для взаимодействия.
 */
class ReadyPageCollector(
    private val pagerState: PagerState,
    private val isReady: MutableState<Boolean>,
) : FlowCollector<Int> {

    /**
     * Выставляет флаг готовности, когда полученный индекс страницы
     * совпадает с целевой страницей пейджера.
     *
     * @param value Индекс текущей страницы.
     */
    override suspend fun emit(value: Int) {
        // Readiness is one-way and is never reset here. Indices emitted before the pager reaches
        // its target page, such as during an initial scroll, leave the flag false.
        if (!isReady.value && value == pagerState.targetPage) {
            isReady.value = true
        }
    }
}
