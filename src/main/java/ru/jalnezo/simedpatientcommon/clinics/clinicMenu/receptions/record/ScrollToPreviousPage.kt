package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.pager.PagerState

/**
 * Часть модуля: **Запись на прием**
 * Функция перехода к предыдущей странице пейджера дат.
 *
 * @param pagerState Состояние основного слайдера.
 */
suspend fun scrollToPreviousPage(pagerState: PagerState) {
    // The target is not bounded here. On page 0 it is -1.
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}
