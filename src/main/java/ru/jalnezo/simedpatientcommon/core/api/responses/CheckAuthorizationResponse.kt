/*
 * Reports an authorization check with two separate flags, Success and Processed, while Clinic,
 * Patient and Message are all nullable and may each be absent.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.PatientClinicDataModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

data class CheckAuthorizationResponse(
    val Clinic: PatientClinicDataModel?,
    val Patient: UserDataModel?,
    val Success: Boolean,
    val Processed: Boolean,
    val Message: String?

)
