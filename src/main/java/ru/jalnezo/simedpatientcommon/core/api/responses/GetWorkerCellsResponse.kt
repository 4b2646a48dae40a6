/*
 * Bundles a message text and success flag with a ResponseWorker list.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

data class GetWorkerCellsResponse(val message: String, val success:Boolean, val workers: List<ResponseWorker>)
