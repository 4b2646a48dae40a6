/*
 * Holds an insurance policy with its company, validity dates and action status, and decides
 * whether it needs attention.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.utils.DateUtils

/** Страховой полис */
data class InsurancePolicy(
    val id: Int? = null,
    val actionGuid: String,
    val userId: Int,
    val company: InsuranceOrganization,
    val number: String?,
    val dateStart: String?,
    val dateEnd: String?,
    val status: ActionStatus? = null,
    val error: String? = null
) {
    /**
     * True for Error or InternalError status, or once the policy has expired.
     */
    fun hasError() = (status == ActionStatus.Error) || (status == ActionStatus.InternalError) || !isDateValid

    /**
     * A missing end date counts as valid, and an end date equal to today still passes.
     */
    val isDateValid
        get() = dateEnd == null || DateUtils.fromString(dateEnd) >= DateUtils.getCurrentDate()
}
