package ru.jalnezo.simedpatientcommon.core.entities

/**
 * A kind of medical record (a tab of the EMR page); services point to it by medicalCardServTypeId.
 */
data class MedicalCardServiceType(val id: Int, val name: String)
