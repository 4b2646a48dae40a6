package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

/**
 * Часть модуля: **Запись на прием**
 * Класс - список возможных вариантов источников записи на прием.
 */
enum class RecordSourceType {
    /**
     * None marks a record not opened from a notification or promotion.
     */
    None, Notification, Promotion
}
