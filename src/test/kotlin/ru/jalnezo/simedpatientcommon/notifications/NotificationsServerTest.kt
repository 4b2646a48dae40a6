/*
 * Exercises the notification view models and background actions against the stub clinic server,
 * without any screen. Each test logs in the shared stub patient, then drives a view model and
 * polls both the local database and the server until they agree. waitFor is the one
 * synchronization point: it runs pending main-looper work between polls, so view-model updates
 * posted to the main thread land before each check.
 */
package ru.jalnezo.simedpatientcommon.notifications

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetFromAppDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetMessagesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationDialogViewModel
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsViewModel

/** The inbox, the visit-confirmation chat and background actions against the stub clinic server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationsServerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Logs the app in before anything else, so the card lookup below finds the patient in the
     * local database.
     */
    private val user = StubClinicPatient.login(app)
    private val db = ApplicationDataManager.getInstance(app).database
    private val service = ApiClient.getService(app)
    /**
     * The !! fails construction if login left no card for clinic 1.
     */
    private val card = db.getUserBarcode(1, user.PatientId)!!

    /**
     * Polls up to 100 times about 100 ms apart, roughly 10 s, returning the first non-null value;
     * an exhausted wait throws with the given description.
     */
    private fun <T> waitFor(what: String, value: () -> T?): T {
        repeat(100) {
            // Idling the main looper runs work the view models posted there; without it their
            // state would not change between polls.
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(100)
        }
        error("no $what")
    }

    /**
     * With onlyNew set, the server is asked for unread messages only, which is how the read check
     * below tells read from unread.
     */
    private fun serverMessages(onlyNew: Boolean = false) =
        runBlocking { service.getNotifications(GetMessagesRequest(1, card, user.Phone, 0, onlyNew)).messages }

    @Test fun theInboxListsReadsAndDeletesTheClinicsMessages() {
        val model = NotificationsViewModel(app)
        model.loadAllNotifications()
        val message = waitFor("the clinic's message") {
            // A matching row counts only after loading has finished, so a row seen mid-load does
            // not start the test early.
            model.notifications.value.firstOrNull { it.title == "Авторизация" }.takeIf { !model.isLoading.value }
        }
        assertEquals(card, message.userBarcode)
        assertTrue(model.unreadCount.value > 0)

        model.readNotification(message.notificationId)
        // takeIf { it } turns false into null, making waitFor keep polling until the message is no
        // longer unread.
        waitFor("read on the server") { serverMessages(onlyNew = true).none { it.id == message.remoteMessageId }.takeIf { it } }
        assertTrue(db.ReadNotification(message.notificationId).isShown)

        model.deleteNotifications(listOf(message.notificationId))
        // The same trick waits until the server no longer lists the message at all.
        waitFor("deleted on the server") { serverMessages().none { it.id == message.remoteMessageId }.takeIf { it } }
        assertTrue(model.notifications.value.none { it.notificationId == message.notificationId })
        // No local row may keep the message's remote id, so it cannot come back on the next sync.
        assertNull(db.ReadNotificationsAtRemoteMessageId(message.remoteMessageId).firstOrNull())
    }

    @Test fun askingForAnOperatorInTheVisitChatReachesTheClinicAndTheChatIsKept() {
        // The chat's step structure comes from the clinic settings, which must be loaded and
        // stored before a chat view model can use them.
        SettingsManager.loadSettingsAndSaveInDb(app)
        waitFor("the chat's steps") { SettingsManager.getConfirmationRecordDialogStructure(app, 1) }
        // The patient's first visit in the server history gives the record GUID the reminder
        // points at.
        val visit = runBlocking { service.getUserReceptionRecords(ReceptionRecordsRequest(1, 0, card, user.Phone)) }.history.first()
        // A random remote id from 1000 to 9999 keeps this run's chat log apart from earlier ones;
        // the kept chat is stored under that id times 101, e.g. 1234 gives "124634".
        val reminder = NotificationApp(1, 0, "Напоминание о приёме", "Вы записаны на приём", "2030-01-01T10:00:00", null,
            false, false, NotificationType.ReceptionRecordReminder, "", (1000..9999).random(), 104, visit.internetEntryGUID, false, 0, 0)
        reminder.userBarcode = card

        val chat = NotificationDialogViewModel(app)
        chat.setData(reminder)
        // setData binds the reminder before loadData fetches its steps and any kept chat.
        chat.loadData(reminder)
        waitFor("the first question") { chat.currentStep.value?.takeIf { !chat.isLoading.value } }
        // Two answers are given in order: the request for the operator, then the wait for the
        // call, which ends the chat.
        chat.nextStep("Нужен оператор", null, 2)
        chat.nextStep("Жду звонка", "Заявка передана оператору.", 4)
        assertTrue(chat.currentStep.value!!.lastStep)
        waitFor("the clinic's answer") { serverMessages().firstOrNull { it.message.startsWith("Оператор клиники свяжется") } }
        waitFor("the kept chat") {
            // The read throws until the chat has been stored, so runCatching turns that into null
            // and the poll goes on.
            runCatching { runBlocking { service.getFromAppData(GetFromAppDataRequest(1, card, user.Phone, "${reminder.remoteMessageId * 101}", 1)) } }.getOrNull()
        }

        // A fresh view model stands for reopening the chat later: it must rebuild the same
        // messages from the stored log.
        val reopened = NotificationDialogViewModel(app)
        reopened.loadData(reminder)
        waitFor("the kept chat shown") { reopened.messages.value.takeIf { !reopened.isLoading.value && it.isNotEmpty() } }
        assertEquals(chat.messages.value.map { it.message }, reopened.messages.value.map { it.message })
        // A finished chat shows no further question.
        assertNull(reopened.currentStep.value)
    }

    @Test fun aBackgroundActionCompletesAndUpdatesItsTarget() {
        val actions = ActionsService.init(app)
        val documents = IdentityDocumentViewModel(app)
        documents.setCurrentUser(user.PatientId)
        documents.setIdentityDocument(IdentityDocument(21, "", "4510", "123456", "01.02.2010", "ОВД", "770-001"), "")
        // Saving the identity document must register an active action before the run loop starts.
        waitFor("the action registered") { db.activeActions.takeIf { it.isNotEmpty() } }
        // a GUID the server does not know is dropped too
        actions.registerAction("0a0a0a0a-0000-0000-0000-000000000000", card, PatientActionType.send_identity_data_request)

        waitFor("the clinic's answer") {
            // Each poll runs the action loop once and then sleeps, giving its background work time
            // to reach the server and store the answer.
            actions.runOnce()
            Thread.sleep(400)
            db.getUserIdentityDocumentStatus(user.PatientId).first.takeIf { it == ActionStatus.Success }
        }
        // The wait ends only when the list is empty, which covers the identity-document action as
        // well as the one registered by hand.
        waitFor("no actions left") { db.activeActions.takeIf { it.isEmpty() } }
    }
}
