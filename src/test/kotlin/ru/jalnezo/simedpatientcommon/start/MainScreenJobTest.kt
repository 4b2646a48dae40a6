/*
 * Drives the main screen after a sign-in prepared by SignedInPatient. StartActivity is launched
 * only to capture the intent it starts, and that intent is relaunched as the main activity. The
 * drawer and the bell are operated through AppScreen's semantics helpers, and the unread count is
 * read straight from the activity's NotificationsViewModel. The test expects the server to already
 * hold the unread messages left after sign-up.
 */
package ru.jalnezo.simedpatientcommon.start

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.ldc.MainActivity
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsViewModel
import ru.jalnezo.simedpatientcommon.testing.AppScreen.await
import ru.jalnezo.simedpatientcommon.testing.AppScreen.click
import ru.jalnezo.simedpatientcommon.testing.AppScreen.nodes
import ru.jalnezo.simedpatientcommon.testing.AppScreen.texts
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient

/** Job 7 from the app's start (LDCApplication, StartActivity): the main screen, its drawer and its unread badge. */
@RunWith(RobolectricTestRunner::class)
class MainScreenJobTest {
    /**
     * Besides the exact text, the node must carry a Selected property, so plain text nodes with
     * the same words are skipped. single throws if none or several match, so call it only while
     * the drawer's items are composed.
     */
    private fun drawerItem(text: String) = nodes().map { it.second }
        .single { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == text && SemanticsProperties.Selected in it.config }

    /** The top bar's two unlabelled buttons: the menu (left) and the notifications bell (right). */
    private fun topBarButton(left: Boolean) = nodes().map { it.second }.filter { SemanticsActions.OnClick in it.config &&
            SemanticsProperties.Text !in it.config && it.boundsInRoot.width > 0 && it.boundsInRoot.bottom < 64 }
        .sortedBy { it.boundsInRoot.left }.run { if (left) first() else last() }.config[SemanticsActions.OnClick].action!!()

    /**
     * The order matters: the item is clicked only after the drawer shows "Close navigation menu",
     * and the last wait checks both the selection and the closing. The next call then starts from
     * a closed drawer whose menu button is reachable again.
     */
    private fun fromDrawer(item: String, shows: String) {
        topBarButton(left = true)
        waitUntil("the drawer open") { "Close navigation menu" in texts() }
        click(item)
        await(shows)
        waitUntil("$item selected, the drawer closed") { drawerItem(item).config[SemanticsProperties.Selected] && "Close navigation menu" !in texts() }
    }

    @Test fun job7_afterLoginTheMainScreenOpensTheDrawersDestinationsAndCountsUnread() {
        SignedInPatient().before()
        var main: Intent? = null
        // The loop polls the shadow's started-activity queue inside onActivity until an intent
        // appears; use then closes the StartActivity scenario.
        ActivityScenario.launch(StartActivity::class.java).use { start ->
            waitUntil("the main screen started") { start.onActivity { main = shadowOf(it).nextStartedActivity }; main != null }
        }
        assertEquals(MainActivity::class.java.name, main!!.component!!.className)
        // The captured intent is launched as its own scenario, as the system would do after
        // StartActivity hands over.
        ActivityScenario.launch<MainActivity>(main).use { scenario ->
            await("ЛДЦ на Ленина")
            fromDrawer("Врачи", "Все специальности")
            fromDrawer("Услуги", "Специальности")
            // unread starts as a lambda returning -1, so the wait below fails until onActivity
            // replaces it with one that reads the live value on every call.
            var unread = { -1 }
            // ViewModelProvider(it) returns the instance held in the activity's ViewModelStore,
            // creating one only if none is there.
            scenario.onActivity { unread = { ViewModelProvider(it)[NotificationsViewModel::class.java].unreadCount.value } }
            // Any count above zero ends the wait, with a 5000 ms bound instead of the 20 s
            // default; the exact number is asserted only after that.
            waitUntil("a message counted unread", 5000) { unread() > 0 }
            assertEquals("the two messages the server holds unread after sign-up", 2, unread())
            // The rightmost unlabelled top-bar button is pressed, and the notifications entry must
            // then be the selected drawer item.
            topBarButton(left = false)
            waitUntil("Уведомления selected") { drawerItem("Уведомления").config[SemanticsProperties.Selected] }
        }
    }
}
