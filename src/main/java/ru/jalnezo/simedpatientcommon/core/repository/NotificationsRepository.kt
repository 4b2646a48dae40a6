/*
 * Fetches remote messages for the patients stored in the local database, stores the ones the
 * database reports, and schedules a push alarm for each stored one that needs a push. fetch and
 * the barcode overload start work on the instance's Default-dispatcher scope, while fetchAll and
 * the UserDataModel overload suspend; fetchAll calls the per-user overload once per patient. When
 * sendBroadcasts is true, a NOTIFICATION_RECEIVED broadcast follows each per-user call that added
 * messages. Exceptions are logged and not rethrown.
 */
package ru.jalnezo.simedpatientcommon.core.repository

import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.ApiService
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMessagesRequest
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.notifications.service.NotificationAlarmManagerCreator

/**
 * Репозиторий уведомлений (push-уведомления).
 *
 * Загружает уведомления с сервера, сохраняет в БД, создаёт AlarmManager для показа push.
 *
 * Использование:
 *   NotificationsRepository(this).fetch()                — загрузить уведомления всех пользователей
 *   NotificationsRepository(this).fetchForUser(barcode)  — загрузить для конкретного пациента
 *   NotificationsRepository.NOTIFICATION_RECEIVED        — broadcast action при новых уведомлениях
 */
class NotificationsRepository(private val context: Context, private val sendBroadcasts: Boolean = false) {

    private val db: DBHelper = ApplicationDataManager.getInstance(context).database
    private val apiService: ApiService = ApiClient.getService(context)
    private val medorgId: Int = DataPathDefault.clinicIdLoadFromXml(context)
    private val scope = CoroutineScope(Dispatchers.Default)

    companion object {
        const val NOTIFICATION_RECEIVED = "NOTIFICATION_RECEIVED"
        private const val TAG = "NotificationsRepository"
    }

    /**
     * Загрузить уведомления для всех пользователей (в фоне).
     */
    fun fetch(onlyNew: Boolean = false) {
        scope.launch { fetchAll(onlyNew) }
    }

    /**
     * Загрузить уведомления для всех пользователей (корутина).
     */
    suspend fun fetchAll(onlyNew: Boolean = false): Boolean {
        var hasAdded = false
        try {
            db.ReadPatients().forEach { user ->
                val ids = fetchForUser(user, onlyNew)
                // Once true it stays true: patients returning [], [5], [] give true, and every
                // patient is still fetched.
                if (!hasAdded) hasAdded = ids.isNotEmpty()
            }
        } catch (e: Exception) {
            // Only failures outside fetchForUser land here, such as from ReadPatients, since
            // per-user errors are caught inside it and the loop goes on.
            Log.e(TAG, "Failed to fetch notifications: $e")
        }
        return hasAdded
    }

    /**
     * Загрузить уведомления для пользователя по штрихкоду (в фоне).
     */
    fun fetchForUser(userBarcode: String, onlyNew: Boolean = false) {
        scope.launch {
            // An unknown barcode makes the launched job do nothing.
            db.getUserFromBarcode(medorgId, userBarcode)?.let { user ->
                fetchForUser(user, onlyNew)
            }
        }
    }

    /**
     * Загрузить уведомления для пользователя (корутина).
     */
    suspend fun fetchForUser(user: UserDataModel, onlyNew: Boolean = false): List<Int> {
        try {
            val barcode = db.getUserBarcode(medorgId, user.PatientId)
            val request = GetMessagesRequest(
                medorgId,
                barcode!!,
                user.Phone,
                0,
                onlyNew
            )
            val response = apiService.getNotifications(request)
            val messages = response.messages
            // The returned ids drive the insert loop and the broadcast check, and are this
            // method's result.
            val addedIDs = db.NotAddedRemoteMessageIDs(messages.map { it.id })

            addedIDs.forEach { messageId ->
                val message = messages.firstOrNull { it.id == messageId } ?: return@forEach
                val app = NotificationApp.fromMessage(message, medorgId, barcode)
                val id = db.AddNotification(app).toInt()

                // Only a positive row id gets an alarm, and that id is written into app before
                // scheduling.
                if (id > 0 && app.isNeedPush) {
                    app.notificationId = id
                    NotificationAlarmManagerCreator.createPushAlarmManager(context, id)
                }
            }

            // One broadcast per user call, so fetchAll over three patients that each add messages
            // sends three.
            if (sendBroadcasts && addedIDs.isNotEmpty()) {
                val intent = Intent().apply {
                    // Limits delivery to receivers in this app's own package.
                    setPackage(context.packageName)
                    action = NOTIFICATION_RECEIVED
                }
                context.sendBroadcast(intent)
            }

            return addedIDs
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch notifications: $e")
        }
        // Reached only after an exception.
        return emptyList()
    }
}
