/*
 * Pairs a medorg id with a list of doctor ids for a specialities request.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetSpecialitiesRequest (
    val medorgId: Int,
    val doctorIds: List<Int>
)
