/*
 * Runs the feedback flow through the UI as the signed-in patient. A problem with no title is
 * refused with no server call; a titled one with a chosen category is created; a message is sent
 * in its chat. After the server's delay, the list shows the problem and its chat shows the
 * clinic's answer. serverGot counts request lines in the server log, which is how the test proves
 * what was sent and what was not.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.testing.AppScreen.await
import ru.jalnezo.simedpatientcommon.testing.AppScreen.click
import ru.jalnezo.simedpatientcommon.testing.AppScreen.fromDrawer
import ru.jalnezo.simedpatientcommon.testing.AppScreen.input
import ru.jalnezo.simedpatientcommon.testing.AppScreen.nodes
import ru.jalnezo.simedpatientcommon.testing.AppScreen.tapFirst
import ru.jalnezo.simedpatientcommon.testing.AppScreen.texts
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.startApp
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.serverLog

/** Job 24 from the main screen: a problem reported to the clinic and its chat, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class FeedbackJobsTest {
    @get:Rule val patient = SignedInPatient()

    /**
     * Counts log lines that contain the path followed by a space, so a name that only begins with
     * call is not counted.
     */
    private fun serverGot(call: String) = serverLog().count { "/api/feedback/$call " in it }

    /** The category menu is a Material3 drop-down: its open Popup keeps the looper busy, so while it is open the
     *  looper runs task by task, never to idle. A tap on the field opens it; the item's own onClick
     *  (dropDownCategories = false; selectedCategory = category) picks the category and closes it. */
    private fun chooseCategory(name: String) {
        val looper = shadowOf(Looper.getMainLooper())
        // A lambda, so each call reads the current merged tree again. It finds a clickable node
        // whose text parts, joined with spaces, equal name exactly.
        val item = { nodes().map { it.second }.firstOrNull { SemanticsActions.OnClick in it.config &&
            it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") == name } }
        // The field is found in the unmerged tree by its current text, the default category. Its
        // view is kept so touch events can be sent to it.
        val (view, field) = nodes(merged = false).first { it.second.config.getOrNull(SemanticsProperties.EditableText)?.text == "Работа приложения" }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // ACTION_DOWN is 0 and ACTION_UP is 1, so the up event's time comes 50 ms after the
            // down event. Both land at the centre of the field.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + action * 50L, action, field.boundsInRoot.center.x, field.boundsInRoot.center.y, 0))
        // Runs at most 3000 steps. An idle looper is moved on 16 ms, otherwise one task is run,
        // until done is true. If done never turns true, the loop just ends, and the !! below then
        // fails.
        val run = { done: () -> Boolean -> for (i in 0 until 3000) { if (done()) break; if (looper.isIdle) looper.idleFor(Duration.ofMillis(16)) else looper.runOneTask() } }
        run { item() != null }
        // Calls the item's click action directly instead of sending a touch to it.
        item()!!.config[SemanticsActions.OnClick].action!!()
        // Waits for the item to disappear, meaning the menu has closed, before the test goes on.
        run { item() == null }
    }

    @Test fun job24_aProblemReportedWithItsCategoryIsAnsweredInItsChat() {
        startApp().use { scenario ->
            fromDrawer("Вопросы и ответы")
            click("Обращения")
            await("Нет обращений")
            click("Создать обращение")
            await("Работа приложения")
            input("С 1 марта не приходят СМС с кодом", "Информация, которая поможет")
            click("Создать")   // an empty title: refused (its field turns red), nothing is sent
            await("Создание нового обращения")
            assertEquals(0, serverGot("CreateProblem"))
            chooseCategory("Оплата")
            input("Не приходит СМС", "Тема обращения")
            click("Создать")
            await("Зарегистрировано")
            await("Оплата")
            await("С 1 марта не приходят СМС с кодом")
            input("Код так и не пришёл", "Введите текст сообщения")
            // Finds the send button: clickable, with no text, not editable, not disabled and with
            // a visible width. Taking the largest right + top picks the one lowest and furthest
            // right.
            nodes().map { it.second }.filter { SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&  // the send icon, bottom right
                SemanticsActions.SetText !in it.config && SemanticsProperties.Disabled !in it.config && it.boundsInRoot.width > 0 }
                .maxBy { it.boundsInRoot.right + it.boundsInRoot.top }.config[SemanticsActions.OnClick].action!!()
            waitUntil("the field emptied once sent") { texts().any { "Введите текст сообщения" in it } }
            await("Код так и не пришёл")
            // One CreateProblem and two AddMessageToProblem calls: the description typed before
            // creation, and the chat message.
            assertEquals(1 to 2, serverGot("CreateProblem") to serverGot("AddMessageToProblem"))
            Thread.sleep(2000) // the clinic answers a new problem after the server's --action-delay
            // Back returns from the chat to the problem list.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            await("В работе")
            tapFirst("Не приходит СМС")
            await("Ваше обращение зарегистрировано и передано ответственному сотруднику")
        }
    }
}
