/*
 * Wraps a required UserDataModel with ClinicId, plus BranchId and Barcode that default to null.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

data class PatientAuthorizationRequest(
    val ClinicId: Int,
    val BranchId: Int?=null,
    val Barcode: String?=null,
    val Patient: UserDataModel
)
