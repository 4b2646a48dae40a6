package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

/**
 * Часть модуля: **Запись на прием**
 * Класс возможных состояний страницы.
 */
enum class PagerState {
    /**
     * Inside this package, files that explicitly import Compose's PagerState use that type instead
     * of this one.
     */
    Visited, Current, None
}
