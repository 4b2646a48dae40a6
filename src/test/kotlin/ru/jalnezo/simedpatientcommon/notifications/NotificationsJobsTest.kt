package ru.jalnezo.simedpatientcommon.notifications

import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.ldc.MainActivity
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.notifications.service.FirebaseMessageService
import ru.jalnezo.simedpatientcommon.testing.AppScreen.await
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient

/** Push messages (job 19), from the app's start. */
@RunWith(RobolectricTestRunner::class)
class NotificationsJobsTest {
    @get:Rule val patient = SignedInPatient()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** A push handed to the service as Firebase would: the inbox re-synced, the message shown, its tap opens my records. */
    @Test fun job19_aPushIsShownSyncsTheInboxAndItsTapOpensTheRecords() {
        Robolectric.buildService(FirebaseMessageService::class.java).create().get().onMessageReceived(RemoteMessage(
            mapOf("objectType" to "1", "objectId" to "1", "clientCard" to patient.barcode, "notificationId" to "0"),
            RemoteMessage.Notification("Запись на приём", "Вы записаны на приём")))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.first { shadowOf(it).contentTitle == "Запись на приём" }
        val db = ApplicationDataManager.getInstance(app).database
        waitUntil("the inbox synced") { db.ReadAllNotifications().isNotEmpty() }
        var main: Intent? = null
        ActivityScenario.launch<android.app.Activity>(shadowOf(shown.contentIntent).savedIntent).use { start ->
            waitUntil("the main screen started") { start.onActivity { main = shadowOf(it).nextStartedActivity }; main != null }
        }
        ActivityScenario.launch<MainActivity>(main).use { await("Мои посещения") }
    }
}
