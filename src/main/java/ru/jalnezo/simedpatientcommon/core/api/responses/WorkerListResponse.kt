/*
 * Wraps the list of WorkerDataModel entries under the single field workers.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.core.entities.WorkerDataModel

data class WorkerListResponse(val workers: List<WorkerDataModel>)
