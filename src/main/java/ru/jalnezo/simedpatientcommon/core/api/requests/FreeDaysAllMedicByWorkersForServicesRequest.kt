/*
 * Immutable request with four required Int ids; receptionKind defaults to 0 and services to an
 * empty list, so callers may omit them.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class FreeDaysAllMedicByWorkersForServicesRequest(
    val medOrgId: Int,
    val branchId: Int,
    val doctId: Int,
    val workId: Int,
    val receptionKind: Int = 0,
    val services: List<Int> = emptyList()
)
