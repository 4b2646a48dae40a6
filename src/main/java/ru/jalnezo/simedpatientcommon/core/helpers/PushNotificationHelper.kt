/*
 * Builds the channel, the tap intent and the notification in one call. The notification's id keys
 * both the tray entry and its pending intent.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp

/**
 * Shows a stored notification in the system tray. A tap opens the app through its launcher
 * activity, which hands the extras on to the main activity (AppState.showTargetView reads them).
 */
object PushNotificationHelper {
    const val CHANNEL_ID = "simed_notifications"

    @JvmStatic
    fun sendPushNotification(context: Context, notification: NotificationApp) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O. Creating an existing channel again leaves its
        // importance as it was first set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Уведомления", NotificationManager.IMPORTANCE_HIGH)
            )
        }

        // If the package has no launcher activity, an empty intent is used instead, and it carries
        // the extras but names no target.
        val intent = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("target_type", notification.objectType)
            putExtra("target_id", notification.objectId)
            // The type extra is absent, not defaulted, when the notification has no type.
            notification.type?.let { putExtra("notificationType", it.ordinal) }
            putExtra("notificationId", notification.remoteMessageId.toString())
            putExtra("notificationLocalId", notification.notificationId)
            putExtra("clinic_id", notification.clinicId)
            putExtra("clientCard", notification.userBarcode)
        }
        // Using notificationId as the request code keeps one pending intent per notification.
        // FLAG_UPDATE_CURRENT replaces that intent's extras on reuse, and FLAG_IMMUTABLE is
        // required from Android 12.
        val pendingIntent = PendingIntent.getActivity(
            context, notification.notificationId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(notification.title)
            .setContentText(notification.content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(notification.content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        // Posting again with the same id replaces the shown notification instead of adding
        // another.
        manager.notify(notification.notificationId, builder.build())
    }
}
