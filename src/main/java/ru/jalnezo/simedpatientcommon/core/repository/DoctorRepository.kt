/*
 * Keeps the local doctor records and the doctor-to-branch links in step with the server for the
 * clinic id read from the app's XML settings. Calling fetch returns at once. The work runs in a
 * coroutine on the IO dispatcher. It first reconciles the doctor list: doctors missing on the
 * server are removed, new ones are added and changed ones are updated. It then reconciles the
 * doctor assignments of every branch of every clinic.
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
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.ClientGUID
import ru.jalnezo.simedpatientcommon.core.entities.ClinicsDataModel

/**
 * Сервис для загрузки данных о врачах с удаленного сервера.
 */
class DoctorRepository(
    context: Context
) {
    private val db: DBHelper = ApplicationDataManager.getInstance(context).database
    private val scope = CoroutineScope(Dispatchers.IO)
    private val service: ApiService = ApiClient.getService(context)
    private val medorgId : Int = DataPathDefault.clinicIdLoadFromXml(context)

    /**
     * Загружает данные о врачах с удаленного сервера и обновляет локальную базу данных.
     */
    fun fetch() {
        scope.launch {
            try {
                val docList = service.getSpecialities(medorgId)
                val specialities = db.getDoctors()
                // A hash set keeps each membership test in the removal loop cheap.
                val docIds = docList.map { it.id }.toHashSet()
                specialities!!.forEach {
                    if (it.id !in docIds) db.removeDoctor(it.id)
                }
                docList.forEach { remote ->
                    val local = specialities.find { it.id == remote.id }
                    if (local == null) {
                        db.addDoctor(remote)
                    } else {
                        // A known doctor is written again only when the server copy compares
                        // unequal to the stored one.
                        if (local != remote) db.updateDoctor(remote)
                    }
                }
                val list: ClinicsDataModel = service.getClinics(ClientGUID(), medorgId)
                list.clinics!!.forEach { clinic ->
                    clinic.Branches.forEach { branch ->
                        val doctors = db.getBranchDoctors(branch.branchId)
                        // The set starts as the server's doctors for this branch, and matched ids
                        // are removed from it. For example, local {1,2} and server {2,3} unlinks
                        // doctor 1 and links doctor 3.
                        val localDocIds = service.getSpecialities(branch.medorgId,branch.branchId)
                            .map{it.id}
                            .toHashSet()
                        doctors!!.forEach { doc ->
                            if(!localDocIds.remove(doc.id))
                                db.removeDoctorBranch(doc.id, branch.branchId)
                        }
                        localDocIds.forEach { docId ->
                            db.addDoctorBranch(docId, branch.branchId)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("DoctorRepository", "Failed to fetch doctors: $e")
            }
        }
    }
}
