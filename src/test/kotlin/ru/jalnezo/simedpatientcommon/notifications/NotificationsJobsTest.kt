/*
 * Drives three scenarios against the stub server under Robolectric: a push handled by the
 * messaging service, the inbox reached through the drawer, and the chat on visit reminders.
 * Screens are read through the shared node and text helpers, with icon buttons found by position
 * because they carry no text. Server effects are checked in two ways. One is counting request
 * lines in the server log written after the test instance was created. The other is asking the
 * server directly through call. Local effects are read from the app's database.
 */
package ru.jalnezo.simedpatientcommon.notifications

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import ru.jalnezo.simedpatientcommon.testing.AppScreen.input
import ru.jalnezo.simedpatientcommon.testing.AppScreen.nodes
import ru.jalnezo.simedpatientcommon.testing.AppScreen.tap
import ru.jalnezo.simedpatientcommon.testing.AppScreen.texts
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.call
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.startApp
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.serverLog

/** Push messages (job 19), the inbox (job 20) and the visit reminder's chat (job 21), from the app's start. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h914dp")
class NotificationsJobsTest {
    /**
     * The rule supplies the patient whose barcode every push, booking and message query below
     * names.
     */
    @get:Rule val patient = SignedInPatient()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * Read once when the instance is built; served and servedTimes search only the lines after
     * this index, so requests logged earlier in the same run are ignored. With 120 lines here,
     * searching starts at the 121st.
     */
    private val seen = serverLog().size
    /**
     * The path must follow a slash and be followed by a space, as in a request line, so a longer
     * path that merely starts with the same name does not match.
     */
    private fun served(call: String) = serverLog().drop(seen).any { "/$call " in it }
    /**
     * Counting rather than finding lets the chat test wait for totals of 1, 2 and 3 and tell each
     * answer's requests apart.
     */
    private fun servedTimes(call: String) = serverLog().drop(seen).count { "/$call " in it }

    /** The enabled clickables that show no text of their own (icon buttons). */
    private fun icons() = nodes().map { it.second }.filter { SemanticsActions.OnClick in it.config &&
        SemanticsProperties.Disabled !in it.config && it.boundsInRoot.width > 0 && SemanticsProperties.Text !in it.config }

    /**
     * Opens the drawer with the leftmost icon button whose bottom edge lies within the top 64 px,
     * then picks the notifications item. Waiting for the drawer's close label keeps the click from
     * running before that item is composed.
     */
    private fun inbox() {
        // minBy throws if no icon lies in that strip, so the call fails at once when no top bar is
        // showing.
        icons().filter { it.boundsInRoot.bottom < 64 }.minBy { it.boundsInRoot.left }.config[SemanticsActions.OnClick].action!!()
        waitUntil("the drawer open") { "Close navigation menu" in texts() }
        click("Уведомления")
    }

    /**
     * The service is built and created by hand because Robolectric starts no service by itself.
     * The data map carries the patient's barcode as clientCard.
     */
    @Test fun job19_aPushIsShownSyncsTheInboxAndItsTapOpensTheRecords() {
        Robolectric.buildService(FirebaseMessageService::class.java).create().get().onMessageReceived(RemoteMessage(
            mapOf("objectType" to "1", "objectId" to "1", "clientCard" to patient.barcode, "notificationId" to "0"),
            RemoteMessage.Notification("Запись на приём", "Вы записаны на приём")))
        // The posted notification is picked by its title from the shadow notification manager;
        // first throws if none with that title was posted.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.first { shadowOf(it).contentTitle == "Запись на приём" }
        val db = ApplicationDataManager.getInstance(app).database
        // Receiving the push also stores the inbox locally; the wait ends once at least one row is
        // there.
        waitUntil("the inbox synced") { db.ReadAllNotifications().isNotEmpty() }
        var main: Intent? = null
        // The notification's saved content intent starts an activity that in turn starts another.
        // That started intent is polled for and then relaunched as MainActivity, which must show
        // the visits screen.
        ActivityScenario.launch<android.app.Activity>(shadowOf(shown.contentIntent).savedIntent).use { start ->
            waitUntil("the main screen started") { start.onActivity { main = shadowOf(it).nextStartedActivity }; main != null }
        }
        ActivityScenario.launch<MainActivity>(main).use { await("Мои посещения") }
    }

    /**
     * Opens a message, waits for the server's mark-read call, deletes the message with an icon,
     * and checks that another message is still listed.
     */
    @Test fun job20_theInboxOpensAMessageMarksItReadAndDeletesIt() {
        startApp().use {
            inbox()
            await("Вы авторизованы"); tap("Вы авторизованы", "авторизованы")
            waitUntil("marked read on the server") { served("MarkMessagesAsReaded") }
            // The open message is recognised by the list's selection text being gone and by an
            // icon button below the 64 px strip. The rightmost such icon is then pressed as the
            // delete button.
            waitUntil("the message open") { "selection" !in texts() && icons().any { it.boundsInRoot.top >= 64 } }
            icons().filter { it.boundsInRoot.top >= 64 }.maxBy { it.boundsInRoot.right }.config[SemanticsActions.OnClick].action!!()
            waitUntil("deleted on the server") { served("DeleteMessages") }
            // Both checks are needed: the opened message must be absent and another message must
            // be present, so an empty or unloaded list does not pass.
            waitUntil("gone from the inbox") { texts().none { "Вы авторизованы" in it } && texts().any { "авторизовался" in it } }
        }
    }

    /** The nearest free cell with Иванова (worker 11) that does not begin while the test runs, booked and confirmed as
     *  the app books. Its reminder is asked for within 10 days instead of the day before (stubs/server/README.md), as
     *  the plan has no weekend cells; "when" is the visit as the reminder names it. */
    private fun bookNearestVisit(): JSONObject {
        // Asks for the worker's cells from today to eight days ahead; only the first worker in the
        // answer is read.
        val days = call("api/Web/WorkerCells", mapOf("medorg_id" to 1, "worker_id" to 11, "doctor_id" to 1,
            "date_start" to LocalDate.now().toString(), "date_end" to LocalDate.now().plusDays(8).toString()))
            .getJSONArray("workers").getJSONObject(0).getJSONArray("schedule")
        // Flattens the days into (day, cell) pairs in the server's order and takes the first free
        // cell starting more than ten minutes from now. At 15:55 a 16:00 cell is skipped and 16:10
        // is taken. first throws if no such cell is left.
        val (day, cell) = (0 until days.length()).map { days.getJSONObject(it) }.flatMap { d ->
            d.getJSONArray("cells").let { c -> (0 until c.length()).map { d to c.getJSONObject(it) } } }.first { (d, c) ->
            c.getBoolean("free") && LocalDateTime.parse(d.getString("date") + "T" + c.getString("time_start")) > LocalDateTime.now().plusMinutes(10) }
        // Books the cell's branch, date and "start-end" interval with one unit of service 101. The
        // extra header value 240 widens the reminder window to 240 hours. The returned guid names
        // the record from then on.
        val guid = call("api/Web/createRecordMobile", mapOf("MEDORG_ID" to 1, "clientCardNumber" to patient.barcode,
            "WORK_ID" to 11, "DOCT_ID" to 1, "BRA_ID" to day.getInt("branch_id"), "Date" to day.getString("date"),
            "timeInterval" to cell.getString("time_start") + "-" + cell.getString("time_end"), "paymentType" to 1,
            "services" to JSONArray(listOf(JSONObject(mapOf("servId" to 101, "count" to 1))))), "X-Remind-Within-Hours" to "240").getString("guid")
        // The booking is confirmed as the app confirms its own.
        call("api/Web/confirmRecordMobile", mapOf("medorgId" to 1, "recordGUID" to guid, "paymentType" to 1))
        // "when" is the date in dd.MM.yyyy, then " в ", then start and end joined by a hyphen, for
        // example "… в 09:00-09:30". This is the text the chat test searches the inbox for.
        return JSONObject(mapOf("guid" to guid, "when" to LocalDate.parse(day.getString("date")).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) +
            " в " + cell.getString("time_start") + "-" + cell.getString("time_end")))
    }

    /**
     * Reads the patient's messages straight from the server as a list of JSONObject, bypassing the
     * app.
     */
    private fun messages() = call("api/notification/GetMessages", mapOf("medorgId" to 1, "barcode" to patient.barcode))
        .getJSONArray("messages").let { m -> (0 until m.length()).map { m.getJSONObject(it) } }

    /** The chat log the app keeps on the server for a reminder (under the message id * 101). */
    private fun chatLog(guid: String) = call("api/system/GetFromAppData", mapOf("medorgId" to 1, "barcode" to patient.barcode,
        "uid" to (messages().single { it.getInt("objectType") == 104 && it.getString("objectId") == guid }.getInt("id") * 101).toString(), "type" to 1)).getString("content")

    /**
     * One visit is booked per chat answer. The test waits until the server has sent all three
     * reminders before starting the app, so all three are in the inbox.
     */
    @Test fun job21_theVisitRemindersChatAgreesDisagreesAndAsksForTheOperator() {
        val (agree, disagree, operator) = List(3) { bookNearestVisit() }
        waitUntil("the clinic approved the visits and sent the reminders") { messages().count { it.getString("title") == "Напоминание о приёме" } == 3 }
        startApp().use { scenario ->
            fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            /** The inbox, back from the chat, gets the clinic's answer on top (and, opened while the app's first fetch
             *  is storing, the rest of it): the list keeps its place, so it is scrolled up as a user would. */
            fun inboxShows(text: String) = waitUntil("\"$text\" in the inbox") {
                nodes().map { it.second }.filter { SemanticsActions.ScrollToIndex in it.config }.forEach { it.config[SemanticsActions.ScrollToIndex].action!!(0) }
                texts().any { text in it }
            }
            // Finds a reminder by its visit text, taps it and waits for the chat's question; the
            // answer clicks that follow rely on that text being shown.
            fun open(visit: JSONObject) {
                inboxShows(visit.getString("when")); tap(visit.getString("when"), "записаны")
                await("Подтвердите, пожалуйста, что придёте на приём.")
            }
            // The inbox is opened once; each back() returns to it from a chat.
            inbox()

            open(agree)
            click("Приду")
            await("Спасибо! Ждём вас в клинике."); await("Спасибо за ответ!")
            // Each answer sends one ConfirmRecord and one AddToAppData, so both totals rise by one
            // per visit and reach 1, 2 and 3 in turn.
            waitUntil("the answer and the chat sent") { servedTimes("ConfirmRecord") == 1 && servedTimes("AddToAppData") == 1 }
            // The saved chat on the server must contain the app's own reply, not only the
            // patient's choice.
            assertTrue(chatLog(agree.getString("guid")).contains("Спасибо! Ждём вас в клинике."))
            back()

            open(disagree)
            click("Не приду")
            await("Напишите, пожалуйста, причину")
            // The send button is found by its exact text; single fails if it is shown twice or not
            // at all.
            val send = nodes().map { it.second }.single { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Отправить" }
            assertTrue("no empty reason is sent", SemanticsProperties.Disabled in send.config)
            input("Заболел")
            click("Отправить")
            await("Спасибо за ответ!")
            waitUntil("the refusal and the chat sent") { servedTimes("ConfirmRecord") == 2 && servedTimes("AddToAppData") == 2 }
            assertTrue(chatLog(disagree.getString("guid")).contains("Заболел"))
            // After the refusal, the server's record for this visit must report
            // internetRecordState 3.
            assertEquals(3, call("api/reception/ReceptionRecord", mapOf("medorgId" to 1, "guid" to disagree.getString("guid"))).getInt("internetRecordState"))
            back()
            // The clinic's answer to the refusal arrives as a new inbox message.
            inboxShows("отменена по вашему ответу")

            open(operator)
            click("Нужен оператор")
            await("Оператор перезвонит вам в рабочее время.")
            click("Жду звонка")
            await("Заявка передана оператору."); await("Спасибо за ответ!")
            waitUntil("the request for the operator and the chat sent") { servedTimes("ConfirmRecord") == 3 && servedTimes("AddToAppData") == 3 }
            back()
            inboxShows("Оператор клиники свяжется с вами в рабочее время.")
            // The agreed visit is checked for state 1 only after all three answers, so an answer
            // to another visit that changed it would fail here.
            assertEquals(1, call("api/reception/ReceptionRecord", mapOf("medorgId" to 1, "guid" to agree.getString("guid"))).getInt("internetRecordState"))
        }
    }
}
