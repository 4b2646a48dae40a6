package ru.jalnezo.simedpatientcommon.notifications

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.io.File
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
import ru.jalnezo.simedpatientcommon.testing.AppScreen.click
import ru.jalnezo.simedpatientcommon.testing.AppScreen.nodes
import ru.jalnezo.simedpatientcommon.testing.AppScreen.tap
import ru.jalnezo.simedpatientcommon.testing.AppScreen.texts
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.startApp

/** Push messages (job 19) and the inbox (job 20), from the app's start. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h914dp")
class NotificationsJobsTest {
    @get:Rule val patient = SignedInPatient()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val seen = File("target/stub-server.log").readLines().size
    private fun served(call: String) = File("target/stub-server.log").readLines().drop(seen).any { "/$call " in it }

    /** The enabled clickables that show no text of their own (icon buttons). */
    private fun icons() = nodes().map { it.second }.filter { SemanticsActions.OnClick in it.config &&
        SemanticsProperties.Disabled !in it.config && it.boundsInRoot.width > 0 && SemanticsProperties.Text !in it.config }

    private fun inbox() {
        icons().filter { it.boundsInRoot.bottom < 64 }.minBy { it.boundsInRoot.left }.config[SemanticsActions.OnClick].action!!()
        waitUntil("the drawer open") { "Close navigation menu" in texts() }
        click("Уведомления")
    }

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

    @Test fun job20_theInboxOpensAMessageMarksItReadAndDeletesIt() {
        startApp().use {
            inbox()
            await("Вы авторизованы"); tap("Вы авторизованы", "авторизованы")
            waitUntil("marked read on the server") { served("MarkMessagesAsReaded") }
            waitUntil("the message open") { "selection" !in texts() && icons().any { it.boundsInRoot.top >= 64 } }
            icons().filter { it.boundsInRoot.top >= 64 }.maxBy { it.boundsInRoot.right }.config[SemanticsActions.OnClick].action!!()
            waitUntil("deleted on the server") { served("DeleteMessages") }
            waitUntil("gone from the inbox") { texts().none { "Вы авторизованы" in it } && texts().any { "авторизовался" in it } }
        }
    }
}
