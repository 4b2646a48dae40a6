package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel

/**
 * Groups the Patient UserDataModel with Date, ActionGUID, BranchId and Barcode; Date is a String.
 */
data class PatientAuthorizationResponse (val Patient: UserDataModel, val Date: String,val ActionGUID:String, val BranchId:Int,val Barcode:String)
