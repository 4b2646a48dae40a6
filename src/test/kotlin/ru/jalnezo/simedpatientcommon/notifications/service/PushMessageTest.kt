/*
 * Checks how FirebaseMessageService turns a push into a shown notification and how notification
 * dates come out, with no server involved. Each push test builds the service through Robolectric,
 * hands it a RemoteMessage, then reads the posted notification, its content intent and the
 * broadcasts from the shadow system services. The date test changes the JVM default zone and
 * restores it afterwards.
 */
package ru.jalnezo.simedpatientcommon.notifications.service

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.util.TimeZone
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushMessageTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test fun aPushMessageIsShownAndItsTapCarriesTheRoute() {
        // create() runs onCreate before the message arrives, as the system would.
        val service = Robolectric.buildService(FirebaseMessageService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(
            mapOf("objectType" to "1", "objectId" to "57", "clientCard" to "2100000001", "notificationId" to "12"),
            RemoteMessage.Notification("Запись на приём", "Вы записаны на приём")))

        // The test expects object 57 to be posted under notification id 10057.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10057)
        assertEquals("Запись на приём", shadowOf(shown).contentTitle)
        // The tap's saved intent carries the route: object type as an int, object id, notification
        // id and card as strings.
        val extras = shadowOf(shown.contentIntent).savedIntent.extras!!
        assertEquals(1, extras.getInt("target_type"))
        assertEquals("57", extras.getString("target_id"))
        assertEquals("12", extras.getString("notificationId"))
        assertEquals("2100000001", extras.getString("clientCard"))
        // Receiving the push must also broadcast the reception-record action.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "ru.jalnezo.reception_record" })
    }

    @Test fun aPushWithoutItsObjectIsShownUnderItsTypeAndOneWithoutATypeIsLeftUnshown() {
        val service = Robolectric.buildService(FirebaseMessageService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(mapOf("objectType" to "1", "clientCard" to "2100000001"),
            RemoteMessage.Notification("Запись на приём", "Вы записаны на приём")))
        // This push has no objectType and must not be posted.
        service.onMessageReceived(RemoteMessage(mapOf("clientCard" to "2100000001"), RemoteMessage.Notification("Новости", "Клиника открыта")))

        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Only the first title may be posted, so the type alone is enough to show a push.
        assertEquals(listOf("Запись на приём"), shown.map { shadowOf(it).contentTitle })
    }

    @Test fun aNotificationMadeNowIsDatedNowInAnyZone() {
        val zone = TimeZone.getDefault()
        // The default zone is JVM-wide, so it is restored in finally even when the assertion
        // fails, leaving other tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"))
        try {
            val notification = NotificationApp()
            // A "now" value written without a zone must read back within 5 s of the system clock,
            // whatever the default zone.
            notification.dateStart = DateTimeHelper().setDateTimeNowWithoutTimeZone().toString()
            assertTrue(abs(notification.datetimeStartMillis - System.currentTimeMillis()) < 5000)
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
