package ru.jalnezo.simedpatientcommon.clinics.authentication

/**
 * Описание результата авторизации в клинике
 */
enum class ClinicAuthStatus {
    /**
     * Авторизация в клинике не выполнялась
     */
    None,
    /**
     * Успешная авторизация
     */
    Success,
    /**
     * При авторизации произошла ошибка
     */
    Error,
    /**
     * Идет процесс авторизации
     */
    InProcess
}
