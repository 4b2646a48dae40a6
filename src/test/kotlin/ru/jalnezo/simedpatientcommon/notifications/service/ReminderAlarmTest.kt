/*
 * Checks that a stored visit reminder gets its alarm at the right time and that the alarm's
 * receiver posts it. schedule writes a reminder through DBHelper and asks
 * NotificationAlarmManagerCreator to set the alarm for the returned row id; the tests then read
 * the shadow AlarmManager, or call the receiver directly with that id, and check the posted
 * notification and the stored row.
 */
package ru.jalnezo.simedpatientcommon.notifications.service

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.core.database.DBHelper
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReminderAlarmTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = DBHelper(context)
    /**
     * The shadow AlarmManager records every alarm set, in order.
     */
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /**
     * The reminder always has remote id 77, object type 104, object "rec-1" and card "0001", so
     * only its start and end vary.
     */
    private fun schedule(start: String, end: String? = null): Int {
        val reminder = NotificationApp(1, 0, "Напоминание", "Приём завтра в 10:00", start, end, false, true,
            NotificationType.ReceptionRecordReminder, "", 77, 104, "rec-1", false, 0, 0)
        reminder.userBarcode = "0001"
        val id = db.AddNotification(reminder).toInt()
        // The alarm is asked for by the local row id, not the remote id.
        NotificationAlarmManagerCreator.createPushAlarmManager(context, id)
        return id
    }

    @Test fun aReminderRingsAtItsStartOrSoonWhenTheStartHasPassed() {
        schedule("2099-01-02T10:00:00+03:00")
        // A start with an offset rings at that instant: 10:00 at +03:00 is 07:00 UTC.
        assertEquals(DateTimeHelper().Parce("2099-01-02T07:00:00Z").timeInMillis, alarms.nextScheduledAlarm!!.triggerAtTime)

        val before = System.currentTimeMillis()
        schedule("2001-01-02T10:00:00")
        // A start already past rings shortly after now; measured from before scheduling, the delay
        // must fall between 3 and 4 s.
        val late = alarms.scheduledAlarms.last().triggerAtTime - before
        assertTrue("$late", late in 3000L..4000L)
    }

    @Test fun anExpiredReminderIsNotScheduled() {
        // With the end also past, the reminder has expired and no alarm is set.
        schedule("2001-01-02T10:00:00", "2001-01-03T10:00:00")
        assertNull(alarms.nextScheduledAlarm)
    }

    @Test fun theAlarmShowsTheReminderAndItsTapCarriesTheRoute() {
        val id = schedule("2001-01-02T10:00:00")
        NotificationAlarmReceiver().onReceive(context,
            Intent().putExtra(NotificationAlarmReceiver.NOTIFICATION_ID, id.toString()))

        // The posted notification uses the local row id as its id.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(id)
        assertEquals("Напоминание", shadowOf(shown).contentTitle)
        val extras = shadowOf(shown.contentIntent).savedIntent.extras!!
        assertEquals(104, extras.getInt("target_type"))
        assertEquals("rec-1", extras.getString("target_id"))
        assertEquals("77", extras.getString("notificationId"))
        assertEquals("0001", extras.getString("clientCard"))
        // The notification type travels as its enum ordinal.
        assertEquals(NotificationType.ReceptionRecordReminder.ordinal, extras.getInt("notificationType"))
        // Once shown, the row no longer asks for a push, so it is not shown again.
        assertFalse(db.ReadNotification(id).isNeedPush)
    }
}
