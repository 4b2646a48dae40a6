package ru.jalnezo.simedpatientcommon.core.actions.models

enum class SendDMSPolicyResultErrorCodeType(val code: Int) {
    // нет ошибки
    None(0),

    // страховая компания не соответствует указанной
    InsuranceOrganizationMismatch(1),

    // отклонено оператором
    RejectedByOperator(2),

    // внутренняя ошибка
    InternalError(10)
    /**
     * The semicolon ends the entry list so the companion object can follow.
     */
    ;

    companion object {
        /**
         * Returns null for any code not listed, so callers must handle unknown values rather than
         * assume None.
         */
        fun getByValue(value: Int): SendDMSPolicyResultErrorCodeType? {
            return entries.firstOrNull { it.code == value }
        }
    }
}
