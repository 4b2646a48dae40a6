/*
 * Base class for handlers that process a PatientAction: each subclass implements handle to act on
 * the action's data and notify to announce the outcome. Construction resolves the data manager,
 * its database and the clinic id from the Context, and every subclass shares them. The helpers let
 * a subclass find a user id by barcode within that clinic, store a notification and then broadcast
 * NOTIFICATION_RECEIVED, and raise a push notification. Handlers usually store a notification
 * first and pass the returned object, with its database id set, to sendPushNotification.
 */
package ru.jalnezo.simedpatientcommon.core.actions.handlers

import android.content.Context
import android.content.Intent
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientAction
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper

abstract class ActionHandler(private val context: Context) {
    protected val dataManager = ApplicationDataManager.getInstance(context)
    protected val db: DBHelper = dataManager.database
    /**
     * Read once at construction; it scopes barcode lookups and is stamped on every notification
     * created here.
     */
    protected val medorgId = DataPathDefault.clinicIdLoadFromXml(context)

    /**
     * Основной метод обработки действия
     */
    abstract fun handle(action: PatientAction)

    /**
     * Метод оповещения о результате обработки действия
     */
    abstract fun notify(action: PatientAction)

    /**
     * Any exception from the lookup is swallowed, so null covers both a failed lookup and whatever
     * null the database helper returns.
     */
    protected fun getUserIdFromBarcode(barcode: String): Int? {
        return try {
            db.getUserIdByBarcode(medorgId, barcode)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the stored entity with notificationId set from the database insert result.
     */
    protected fun addNotificationToDatabase(
        content: String,
        title: String,
        actionName: String = "",
        objectType: Int = 0,
        objectId: String = "",
        notificationType: NotificationType = NotificationType.Notification,
        userBarcode: String? = null
    ): NotificationApp {
        val now = DateTimeHelper().setDateTimeNowWithoutTimeZone().toString()

        val notification = NotificationApp(
            medorgId,
            0,
            title,
            content,
            now,
            null,
            false,
            false,
            notificationType,
            actionName,
            0,
            objectType,
            objectId,
            false,
            0,
            0
        )

        // The barcode is assigned only when one is given; otherwise the entity keeps its own
        // value.
        if (userBarcode != null) {
            notification.userBarcode = userBarcode
        }

        // Добавляем уведомление в БД
        notification.notificationId = db.AddNotification(notification).toInt()

        // Отправляем broadcast о новом уведомлении
        sendBroadcast("NOTIFICATION_RECEIVED")

        return notification
    }

    protected fun sendBroadcast(action: String) {
        val intent = Intent(action).apply {
            // Limiting the intent to this app's package keeps the broadcast inside the app.
            setPackage(context.packageName)
        }
        context.sendBroadcast(intent)
    }

    protected fun sendPushNotification(notification: NotificationApp) {
        PushNotificationHelper.sendPushNotification(context, notification)
    }
}
