/*
 * Checks with the server whether pending patient actions have finished and passes each finished
 * one to the handler for its type. registerAction stores a (barcode, GUID) pair in memory and in
 * the database, then wakes the worker. start launches an IO coroutine that runs spinOnce at once
 * and then waits between passes for a notify or 30 seconds. spinOnce sends one check request per
 * barcode, runs handlers, and drops completed or unknown GUIDs from the database and the list.
 * Replacing the list and the wait/notify signalling share one lock object, and one process-wide
 * instance is created by init.
 */
package ru.jalnezo.simedpatientcommon.core.actions

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.handlers.ActionHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.CancelRecordHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.GetMedicalDataHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SendDMSDataHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SendIdentityDataHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SignPersonDogovorHandler
import ru.jalnezo.simedpatientcommon.core.actions.handlers.SignReceptionDocumentHandler
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.CheckActionsForMobileRequest
import ru.jalnezo.simedpatientcommon.core.api.responses.CheckActionsForMobileResponse
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper

class ActionsService private constructor(context: Context) {
    private val TAG = "ActionsService"
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Read once at construction and sent with every database lookup and check request.
     */
    private var medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    // --- Services / DB / Handlers ---
    private val service: ApiService = ApiClient.getService(context)
    private val db: DBHelper = ApplicationDataManager.getInstance(context).database
    /**
     * An action whose type has no entry here is only logged, so its GUID is not deleted and is
     * sent again on later passes.
     */
    private val handlers: Map<PatientActionType, ActionHandler> = mapOf(
        PatientActionType.send_identity_data_response  to SendIdentityDataHandler(context),
        PatientActionType.sign_reception_document_response to SignReceptionDocumentHandler(context),
        PatientActionType.sign_person_dogovor_response to SignPersonDogovorHandler(context),
        PatientActionType.get_medical_data_response to GetMedicalDataHandler(context),
        PatientActionType.cancel_record_response to CancelRecordHandler(context),
        PatientActionType.send_dms_policy_response to SendDMSDataHandler(context)
    )

    // --- State ---
    // pairs of (barcode, action GUID)
    private var actionGUIDs: List<Pair<String, String>> =
        CopyOnWriteArrayList<Pair<String, String>>()
    private val lock = Object()
    /**
     * Starts true, so no polling loop runs until start is called.
     */
    private var stop: Boolean = true

    // --- Init ---
    init {
        // Loads actions already stored in the database so they are checked without being
        // registered again.
        this.reset()
    }

    fun registerAction(guid: String, barcode: String, type: PatientActionType, refGuid: String? = null) {
        synchronized(lock) {
            val item = Pair(barcode, guid)
            // The pair is added even when no user matches the barcode; such a GUID is then checked
            // only on the next timed pass, since no notify is sent.
            actionGUIDs += item

            val userId = db.getUserIdByBarcode(medorgId, barcode)
            // A user id above zero means the barcode belongs to a known user of this clinic.
            if (userId > 0) {
                db.addAction(userId, guid, type, refGuid)
                Log.i(TAG, "REGISTERED ACTION ${type}: ${guid}")
                // Wakes a worker blocked in waitForNewAction so the new action is checked without
                // waiting out the 30 second timeout.
                lock.notify()
            }
        }
    }

    fun stop() {
        synchronized(lock) {
            // Setting the flag under the lock before notifying lets a waiting loop wake, see stop
            // and exit before another pass.
            stop = true
            lock.notify()
        }
    }

    fun start() {
        this.stop = false
        this.run()
    }

    fun reset() {
        synchronized(lock) {
            try {
                val active = db.activeActions
                // On any database error the previous list is kept.
                actionGUIDs = active.map { Pair(it.first, it.second) }
            } catch (_: Exception) {
                // keep previous actionGUIDs
            }
        }
    }

    fun wakeUp() {
        synchronized(lock) {
            lock.notify()
        }
    }

    private fun waitForNewAction() {
        synchronized(lock) {
            // wait releases the lock while blocked and returns on the first notify or after 30
            // seconds.
            lock.wait(30_000)
        }
    }

    private fun run() {
        scope.launch {
            // Skips the wait on the first iteration so a check happens as soon as start is called.
            var firstPeriod = true
            while (!stop) {
                if (!firstPeriod) {
                    waitForNewAction()
                } else {
                    firstPeriod = false
                }
                // Checked again after waking so a stop received during the wait prevents one more
                // pass.
                if (stop) {
                    break
                }
                spinOnce()
            }
        }
    }

    /**
     * Runs a single pass whatever the state of stop.
     */
    fun runOnce() {
        scope.launch {
            spinOnce()
        }
    }

    private suspend fun spinOnce() {
        val mainUser = db.mainUser
        // Without a main user phone the whole pass is skipped and every pending GUID stays for
        // later.
        if (mainUser?.Phone==null) return
        val phone = mainUser.Phone
        // For [(A,g1),(B,g2),(A,g3)] this gives {A=[g1,g3], B=[g2]}, so two requests are sent.
        val grouped = actionGUIDs.groupBy({ it.first }, { it.second })

        if (grouped.isNotEmpty()) {
            Log.i(TAG, "CHECKING ACTIONS: ${grouped}")
        }

        for (incoming in grouped.keys) {
            val guidsList = grouped[incoming] ?: continue
            if (guidsList.isEmpty()) continue

            // A failure for one barcode is logged and the loop moves on; its GUIDs stay pending
            // for the next pass.
            try {
                val request = CheckActionsForMobileRequest(medorgId, incoming, phone, guidsList)
                val actionList: CheckActionsForMobileResponse = service.checkActions(request)
                val removedGUIDs = mutableListOf<String>()

                actionList.Actions?.forEach { action ->
                    Log.i(TAG, "Action ready ${JsonHelper<PatientAction>().ExportToJSON(action)}")
                    val handler = handlers[action.actionType]
                    if (handler != null) {
                        handler.handle(action)
                        // Deleted only after handle returns; if handle throws, this action and the
                        // rest of the response remain pending.
                        db.deleteAction(action.ActionGUID)
                        removedGUIDs.add(action.ActionGUID)

                        // notify handler that action has been processed
                        handler.notify(action)
                        Log.i(TAG, "ACTION RESULT: ${action.Data}")
                    } else Log.e(TAG, "GOT UNKONOWN ACTION: ${action.actionType}")
                }

                // GUIDs the server does not know are removed from the database and the list.
                actionList.NotFoundedActions?.let { notFound ->
                    if (notFound.isNotEmpty()) {
                        notFound.forEach { guid ->
                            db.deleteNotFoundAction(guid)
                        }
                        removedGUIDs.addAll(notFound)
                    }
                }

                if (removedGUIDs.isNotEmpty()) {
                    synchronized(lock) {
                        // Filtering is by GUID, so pairs registered while this pass was running
                        // are kept.
                        actionGUIDs = actionGUIDs.filterNot { removedGUIDs.contains(it.second) }.toMutableList()
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "ACTION PROCESSING FAILED ${e}")
            }
        }
    }

    val isRunning: Boolean
        get() = !stop

    companion object {
        // --- Broadcast константы ---
        const val SEND_IDENTITY_DOCUMENT_RESULT =
            "ru.jalnezo.simedpatientcommon.models.actions.SEND_IDENTITY_DOCUMENT_RESULT"
        const val IDENTITY_DOCUMENT_ERROR =
            "ru.jalnezo.simedpatientcommon.models.actions.IDENTITY_DOCUMENT_ERROR"
        const val SIGN_RECEPTION_DOCUMENT_RESULT =
            "ru.jalnezo.simedpatientcommon.models.actions.SIGN_RECEPTION_DOCUMENT_RESULT"
        const val SIGN_CONTRACT_RESULT =
            "ru.jalnezo.simedpatientcommon.models.actions.SIGN_CONTRACT_RESULT"
        const val SEND_DMS_DATA_RESULT = "ru.jalnezo.simedpatientcommon.SEND_DMS_DATA_RESULT"
        const val RECEPTION_RECORD_DOCUMENTS_BROADCAST = "ru.jalnezo.reception_record_documents"


        /**
         * Volatile makes the instance written inside the synchronized block visible to readers
         * that skip the lock.
         */
        @Volatile
        private var INSTANCE: ActionsService? = null

        fun isInitialized(): Boolean = INSTANCE != null

        /**
         * Only the first call constructs the service; later calls return it and ignore their
         * context.
         */
        fun init(context: Context): ActionsService {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ActionsService(context).also { INSTANCE = it }
            }
        }

        /**
         * Throws if init has not run yet.
         */
        val instance: ActionsService
            get() = INSTANCE!!

        // Callers use both forms; the property keeps the JVM name getInstance
        @JvmName("instanceOrThrow") fun getInstance(): ActionsService = instance
    }
}
