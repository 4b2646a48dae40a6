/*
 * Handles the alarm broadcast: it reads the notification ID string from the intent and reloads
 * that record. When the record still exists, it is posted as a push notification and its push flag
 * is then cleared in the database.
 */
package ru.jalnezo.simedpatientcommon.notifications.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.helpers.PushNotificationHelper;

public class NotificationAlarmReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "notification_id";

    @Override
    public void onReceive(Context context, Intent intent) {

        String notificationId = intent.getStringExtra(NOTIFICATION_ID);

        DBHelper dbHelper = new DBHelper(context);

        // A null or empty extra, or an ID whose record has since been removed, ends the broadcast
        // with nothing shown.
        if (!TextUtils.isEmpty(notificationId)) {

            //ищем оповещение.
            NotificationApp notificationApp = dbHelper.ReadNotification(Integer.parseInt(notificationId));

            if (notificationApp != null) {
                showNotification(context, dbHelper, notificationApp);
            }
        }
    }

    private void showNotification(Context context, DBHelper dbHelper, NotificationApp notificationApp) {
        // The push is sent first, so the stored flag is changed only after sendPushNotification
        // returns normally.
        PushNotificationHelper.sendPushNotification(context, notificationApp);

        //Edit notification
        dbHelper.EditNotificationIsNeadPush(notificationApp.notificationId, false);
    }


}
