/*
 * Holds the request fields for fetching a worker's cells over a date range, with a list of service
 * ids added to the organisation, branch, worker and doctor ids.
 */
package ru.jalnezo.simedpatientcommon.core.api.requests

data class GetWorkerCellsForServicesRequest (
    val medorg_id : Int,
    val branch_id : Int,
    val worker_id : Int,
    val doctor_id : Int,
    val reception_kind : Int = 0,
    val services : List<Int>,
    val date_start : String,
    val date_end : String
)
