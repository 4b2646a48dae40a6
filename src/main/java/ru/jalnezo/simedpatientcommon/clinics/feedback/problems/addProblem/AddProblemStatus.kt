package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem

/**
 * Статусы загрузки диалога добавления обращения
 */
enum class AddProblemStatus {
    /** Ожидание действий пользователя */
    Idle,
    /** Загрузка */
    Loading,
    /** Загрузка успешно завершена */
    Success,
    /** Загрузка завершена с ошибкой в добавлении сообщения */
    PartialSuccess,
    /** Загрузка завершена с ошибкой */
    Error,
}
