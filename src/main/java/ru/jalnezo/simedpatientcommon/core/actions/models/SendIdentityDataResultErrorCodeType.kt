package ru.jalnezo.simedpatientcommon.core.actions.models

/**
 * Codes are not contiguous: 10 follows 2, so do not derive a code from ordinal.
 */
enum class SendIdentityDataResultErrorCodeType(val type: Int) {
    // нет ошибки
    None(0),

    // номер документа, удостоверяющего личность, не соответствует указанному
    IdentityNumberMismatch(1),

    // СНИЛС не соответствует указанному
    SnilsMismatch(2),

    // внутренняя ошибка
    InternalError(10)
}
