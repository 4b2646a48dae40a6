package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import androidx.compose.foundation.pager.PagerState

/**
 * Часть модуля: **Запись на прием**
 * Функция перехода к следующей странице пейджера дат.
 *
 * @param pagerState Состояние основного слайдера.
 */
suspend fun scrollToNextPage(pagerState: PagerState) {
    // The target is not bounded here. On the last page it equals pageCount.
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}
