/*
 * Groups the Int ids medorgId, branchId, doctId and receptionKind with a list of Int services.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class GetAllMedicForServiceRequest(
    val medorgId: Int,
    val branchId: Int,
    val doctId: Int,
    val receptionKind: Int,
    val services: List<Int>
)
