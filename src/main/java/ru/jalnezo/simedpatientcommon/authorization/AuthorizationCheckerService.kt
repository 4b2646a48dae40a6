/*
 * Runs as a started Android service that polls the server about pending clinic authorization
 * requests kept in the local database. onStartCommand loads the clinic id, a polling delay and the
 * database, API and repository handles, then schedules one repeating task on a single-thread
 * executor. Each run launches an IO coroutine that calls checkAuth for every record that is
 * neither successful nor finished, and stops the service when there are none. checkAuth turns the
 * server reply into finish, success and message values, saves them to the record, broadcasts the
 * result and stores and pushes a notification when a message exists. The db, service and
 * clinicRepository fields are set in onStartCommand, so they must be set before the task or
 * checkAuth runs.
 */
package ru.jalnezo.simedpatientcommon.authorization

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.SLogger
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.ActionGUID
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper
import ru.jalnezo.simedpatientcommon.core.helpers.ServiceHelper
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

class AuthorizationCheckerService : Service() {

    companion object {
        const val UPDATE_UI_BROADCAST = "ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULT_UPDATE_UI"
    }

    lateinit var db: DBHelper
    private lateinit var service: ApiService
    private lateinit var clinicRepository: ClinicRepository
    /**
     * Reloaded on every start command, and used both when editing authentication records and as
     * the clinic of each stored notification.
     */
    private var clinicId = 0

    val TAG = "AuthorizationCheckerS"

    /**
     * The single worker thread only launches coroutines and returns at once, so the fixed delay is
     * counted from each launch, not from the end of the checks.
     */
    private val timer = Executors.newScheduledThreadPool(1)
    private var checkTask: ScheduledFuture<*>? = null
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onDestroy() {
        // Stops further scheduled runs, but coroutines already launched on scope are not cancelled
        // here.
        timer.shutdown()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        SLogger.w(TAG, "Старт сервиса проверки авторизации")

        val context = applicationContext

        clinicId = DataPathDefault.clinicIdLoadFromXml(context)
        // The default is 5000 ms. A numeric string resource replaces it but is raised to at least
        // 1000, so "300" gives 1000. A missing or non-numeric value leaves 5000.
        var delay = 5000L
        try
        {
            val serviceSendingDelay = context.resources.getString(R.string.comm_service_sending_delay)
            delay = serviceSendingDelay.toLong().coerceAtLeast(1000)
        } catch (e: Exception){}

        db = ApplicationDataManager.getInstance(context).database
        service = ApiClient.getService(context)
        clinicRepository = ClinicRepository.getInstance(context)
        // Only the first start command schedules the repeating task; later starts keep using it.
        // Both the first run and the gap between runs equal delay,
        // measured from the end of one run to the start of the next.
        if (checkTask == null) checkTask = timer.scheduleWithFixedDelay({
            scope.launch {
                try {
                    var count = 0

                    val unfinished = db.ReadAllAuthenticationData()
                    for (au in unfinished)
                    {
                        // A record counts as pending only while isSuccess and isFinished are both
                        // false, and each one found keeps the service alive for another round.
                        if(!au.isSuccess && !au.isFinished) {
                            count++
                            checkAuth(au.patientId, au.actionGUID)
                        }
                    }

                    // When no pending record is left there is nothing more to poll, so the service
                    // asks ServiceHelper to stop it.
                    if(count == 0)
                    {
                        SLogger.w(TAG, "Остановка сервиса проверки авторизации")
                        ServiceHelper.StopService(context, AuthorizationCheckerService::class.java)
                    }
                } catch (ex: Exception) {
                    // Any exception ends only this run, and the next scheduled run tries again.
                    Log.e(TAG, "Failed to perform auth check: $ex")
                }
            }
        }, delay, delay, TimeUnit.MILLISECONDS)

        return super.onStartCommand(intent, flags, startId)
    }

    private suspend fun checkAuth(patientId: Int, actionString: String)
    {
        // finish starts as true, so a reply that lacks a clinic or patient, or has a ClinicId of 0
        // or less, is saved as finished and failed with a technical-error message. An unprocessed
        // reply sets finish to false and carries the server message, which may be null, so the
        // record stays pending and is polled again.
        var message: String? = null
        var success = false
        var finish = true

        try {
            val apiResponse = service.checkAuthorization(ActionGUID(actionString))
            if(apiResponse.Clinic == null || apiResponse.Patient == null || apiResponse.Clinic.ClinicId <= 0) {
                message = "Техническая ошибка. Попробуйте авторизоваться позже."
            } else if(apiResponse.Processed) {
                finish = apiResponse.Processed
                if (apiResponse.Success){
                    addOrEditPatient(patientId, apiResponse.Patient)

                    val clinic = clinicRepository.getClinic(apiResponse.Clinic.ClinicId)
                    // The patient is linked only if the clinic named in the reply is known
                    // locally; otherwise the record finishes as failed.
                    if(clinic != null)
                    {
                        db.AddPatientInClinic(patientId, clinic.ClinicId, apiResponse.Clinic.Barcode, apiResponse.Clinic.IsInetReception)
                        success = true
                        message = apiResponse.Patient.FIO() + " авторизовался в " + clinic.name
                    }
                    else
                        message = "Техническая ошибка. Попробуйте начать регистрацию заново."
                } else {
                    message = "Авторизация отклонена клиникой."
                    val apiMessage = apiResponse.Message
                    if(apiMessage != null)
                        message += "\n" + apiMessage
                }
            } else {
                finish = apiResponse.Processed
                message = apiResponse.Message
            }
            // Every reply path reaches this point, so it saves the state and then broadcasts it,
            // with FINISH mirroring finish.
            db.EditAuthenticationInformationAt(clinicId, patientId, finish, success, message)
            sendBroadcastAuthorizationResult(patientId, message, finish)
        } catch (httpException: retrofit2.HttpException){
            // 401 is left without a status update
            if(httpException.code() != 401){
                Log.e(TAG, "Auth check request failed: $httpException")
                // Any other HTTP failure marks the record finished and failed, but this path sends
                // no broadcast.
                finish = true
                success = false
                message = "Не удалось выполнить запрос авторизации. Пожалуйста, повторите попытку позже."
                db.EditAuthenticationInformationAt(clinicId, patientId, finish, success, message)
            }
        } catch (ex: Exception) {
            // Other failures leave the record as it was, so it is checked again on the next run.
            Log.e(TAG, "Unable to perform auth check request: $ex")
        } finally {
            // This runs on every path, so a notification follows whenever a message was set,
            // including after a non-401 HTTP failure. A 401, or an unprocessed reply with no
            // message, gives none. The title and text are the same message.
            if(message != null) {
                pushNotification(addNotificationToDatabase(message, message))
            }
        }
    }

    /**
     * Adds p if FindPatient does not find it, then copies the stored PatientId and Role into p,
     * saves p and selects it as the current user. It returns the stored record, not p.
     */
    private fun addPatientIfNotExist(p: UserDataModel): UserDataModel {
        var pc = db.FindPatient(p)
        if(pc == null)
            pc = db.AddPatient(p)
        p.PatientId = pc.PatientId
        p.Role = pc.Role
        db.EditPatient(p)
        db.SelectUser(p.PatientId)
        return pc
    }

    private fun addOrEditPatient(userId: Int, p: UserDataModel) {
        val patient = db.ReadPatient(userId)
        // Copies the main user's phone, or null if there is none, before either branch saves p. An
        // unknown userId falls back to lookup or insertion by p's own data, and a known one is
        // updated in place.
        p.Phone = db.mainUser?.Phone
        if (patient == null) {
            addPatientIfNotExist(p)
        } else {
            db.updatePatient(userId, p)
        }
    }

    /**
     * Sends two broadcasts limited to this app's package. The first has an action ending in
     * patientId and carries MESSAGE and FINISH for listeners of that patient. The second is a
     * plain UPDATE_UI_BROADCAST with no extras.
     */
    private fun sendBroadcastAuthorizationResult(patientId: Int, message: String?, processed: Boolean)
    {
        val action = "ru.jalnezo.simedpatientcommon.clinics.authentication.AUTHORIZATION_RESULR$patientId"

        val intent = Intent()
        intent.setPackage(packageName)
        intent.action = action
        intent.putExtra("MESSAGE", message)
        intent.putExtra("FINISH", processed)
        sendBroadcast(intent)
        SLogger.d(TAG, "Отправлено широковещательное сообщение о результатах авторизации. Action: $action - guid")

        val UIupdate = Intent()
        UIupdate.setPackage(packageName)
        UIupdate.action = UPDATE_UI_BROADCAST
        sendBroadcast(UIupdate)
    }

    private fun pushNotification(notif: NotificationApp) {
        PushNotificationHelper.sendPushNotification(applicationContext, notif)
    }

    /**
     * Stores an AuthorizationResult notification stamped with the current date and time without a
     * time zone. It writes the id generated by the database back into notificationId, then
     * broadcasts NOTIFICATION_RECEIVED within the package and returns the saved object for
     * pushing.
     */
    private fun addNotificationToDatabase(title: String, text: String): NotificationApp {
        val dateTimeHelper = DateTimeHelper()
        val date = dateTimeHelper.setDateTimeNowWithoutTimeZone().toString()
        val notif = NotificationApp(
            clinicId,
            0,
            "Авторизация",
            title,
            date,
            null,
            false,
            false,
            NotificationType.AuthorizationResult,
            text,0,
            0,
            "",
            false,
            0,
            0
        )
        notif.notificationId = db.AddNotification(notif).toInt()
        val intent1 = Intent()
        intent1.setPackage(packageName)
        intent1.action = "NOTIFICATION_RECEIVED"
        sendBroadcast(intent1)
        return notif
    }

    /**
     * The service is only started, never bound, so binding returns null.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
