/*
 * Syncs the local worker tables with the server's worker list for one branch, on a background IO
 * coroutine. fetch downloads workers and drops those without doctors. It then removes stored
 * workers missing from the response and upserts each remaining worker with its branch links and
 * doctor links. Any exception is only logged, so callers get no result or failure signal.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.MedorgInfoRequest
import ru.jalnezo.simedpatientcommon.core.database.DBHelper

class WorkerRepository(context: Context) {

    val TAG = "WorkerRepository"
    val db: DBHelper = ApplicationDataManager.getInstance(context).database
    val scope = CoroutineScope(Dispatchers.IO)
    val service: ApiService = ApiClient.getService(context)
    /**
     * Read once at construction, so a later change to the stored clinic id is not seen by this
     * instance.
     */
    val medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    fun fetch(branchId: Int) {
        scope.launch {
            try {
                val response = service.getWorkers(MedorgInfoRequest(medorgId, branchId))
                // Workers with null or empty doctors are discarded here, so below they count as
                // absent and are unlinked or deleted.
                val workers = response.workers.filterNot { it.doctors.isNullOrEmpty() }

                val workerIds = workers.map { it.workerId }.toSet()
                // If this returns null, the !! throws and the catch aborts the whole sync before
                // any write.
                val existingWorkerIds = db.getWorkerHashSet()!!

                existingWorkerIds.forEach { workerId ->
                    if (workerId !in workerIds) {
                        // Example: branchId 5 with stored worker 12 missing drops only the (12, 5)
                        // link; branchId 0 treats the response as complete and deletes worker 12
                        // with all its branch links.
                        if (branchId != 0)
                            db.removeWorkerBranch(workerId, branchId)
                        else {
                            db.removeWorkerBranch(workerId)
                            db.removeWorker(workerId)
                        }
                    }
                }


                // Inside this loop, the lambda's branchId is each of the worker's own branch ids,
                // not the method parameter.
                for (worker in workers) {
                    // добавляем филиалы работнику
                    worker.branchIDs.forEach { branchId ->
                        db.addWorkerBranch(worker.workerId, branchId)
                    }

                    //добавляем работника
                    val existingWorkers = db.findWorker(worker.workerId)
                    if (existingWorkers.isNotEmpty()) {
                        // Relies on the worker type's equality, so an unchanged worker causes no
                        // write.
                        if (worker != existingWorkers[0])
                            db.editWorker(worker)
                    } else
                        db.addWorker(worker)

                    //добавляем врачей
                    val carried = db.getWorkerDoctor(worker.workerId).map { it.id }.toHashSet()
                    val received = worker.doctors.map { it.id }.toHashSet()
                    //вычисляем разницу
                    received.forEach { newId ->
                        if (!carried.remove(newId))
                            db.addWorkerDoctor(worker.workerId, newId)
                    }
                    //оставшихся удаляем
                    carried.forEach { removedDoctorId ->
                        db.removeWorkerDoctor(worker.workerId, removedDoctorId)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to fetch and update workers: $e")
            }
        }
    }
}
