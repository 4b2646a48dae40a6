package ru.jalnezo.simedpatientcommon.confirmationPhone

/**
 * Selects the purpose of the phone confirmation dialog; Invalid marks an error value.
 */
enum class PhoneConfirmDialogMode {
    /**
     * Удаление аккаунта.
     */
    DeleteUser,

    /**
     * Подписание документа.
     */
    SignDocument,

    /**
     * Сброс пароля.
     *
     */
    ResetPassword,

    /**
     * Подтверждение номера телефона.
     *
     */
    ConfirmPhone,

    /**
     * Невалидное значение (ошибка).
     */
    Invalid,
}
