/*
 * Schedules a one-shot wake-up alarm for a stored notification: the record is loaded by ID and
 * skipped when absent or past its end date. Otherwise AlarmManager is asked to broadcast to
 * NotificationAlarmReceiver at the start time, which reloads the same record from the ID in the
 * intent.
 */
package ru.jalnezo.simedpatientcommon.notifications.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import ru.jalnezo.simedpatientcommon.core.database.DBHelper;
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp;
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper;

public class NotificationAlarmManagerCreator {

    public static void createPushAlarmManager(Context context, int notificationId) {

        DBHelper dbHelper = new DBHelper(context);

        //работаем строго помеченному ключу
        NotificationApp notificationApp = dbHelper.ReadNotification(notificationId);

        if (notificationApp == null) {
            return;
        }

        DateTimeHelper dateTimeHelperNow = new DateTimeHelper();
        DateTimeHelper dateTimeHelperStart = new DateTimeHelper();
        dateTimeHelperStart.Parce(notificationApp.dateStart);

        DateTimeHelper dateTimeHelperEnd = null;
        if (!TextUtils.isEmpty(notificationApp.dateEnd)) {
            dateTimeHelperEnd = new DateTimeHelper();
            dateTimeHelperEnd.Parce(notificationApp.dateEnd);
        }

        if (dateTimeHelperEnd != null && dateTimeHelperNow.CompareDate(dateTimeHelperEnd) > 0) {
            return;
        }

        // A start that compares as now or earlier is moved to three seconds from now, so an
        // overdue notification still fires almost at once instead of being set in the past.
        if (dateTimeHelperNow.CompareDate(dateTimeHelperStart) >= 0)
            dateTimeHelperStart = dateTimeHelperNow.addSeconds(3);

        int ID = notificationId;

        int paramIntent = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            paramIntent = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        // The ID travels as text because the receiver reads it with getStringExtra and parses it
        // back; ID 42 is sent as "42".
        intent.putExtra(NotificationAlarmReceiver.NOTIFICATION_ID, "" + ID);

        // The request code is ID + 333, so ID 42 gives 375; scheduling the same notification again
        // yields a matching PendingIntent, and AlarmManager.set replaces the earlier alarm instead
        // of adding a second.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, ID + 333, intent, paramIntent);

        if (alarmManager != null)
            alarmManager.set(AlarmManager.RTC_WAKEUP, dateTimeHelperStart.getTimeInMillis(), pIntent);
    }
}
