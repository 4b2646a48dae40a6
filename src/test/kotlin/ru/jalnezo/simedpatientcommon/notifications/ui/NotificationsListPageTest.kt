/*
 * Tests the inbox page on its own, with two notifications written straight to the local database
 * and no server. The first rule registers ComponentActivity with the package manager before the
 * compose rule launches it. The view model is taken from that activity and reloaded before the
 * page is composed, and its notifications state is read back after each gesture. A swipe must
 * delete a row, and a long press followed by the mark-read action must set a row's shown flag.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.entities.NotificationType

/** The inbox rows: swipe to delete, select and mark read (local notifications, no server). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationsListPageTest {
    // The host activity is not in the app's manifest: it is declared to the package manager first
    @get:Rule(order = 0) val host = object : ExternalResource() {
        // Rule order 0 runs this before the compose rule at order 1, so the activity and its
        // launcher filter are registered when that rule starts the activity.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            val activity = ComponentName(app, ComponentActivity::class.java)
            shadowOf(app.packageManager).addActivityIfNotPresent(activity)
            shadowOf(app.packageManager).addIntentFilterForActivity(activity,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    @Test fun aSwipedRowIsDeletedAndSelectedRowsAreMarkedRead() {
        // The app-wide database from ApplicationDataManager holds the rows the view model reads.
        val db = ApplicationDataManager.getInstance(compose.activity).database
        // Two unread rows are inserted; AddNotification returns each new row id, which is kept to
        // read the row back later.
        val (first, second) = listOf("Первое", "Второе").map {
            db.AddNotification(NotificationApp(1, 0, it, "Текст", "2024-03-05T10:30:00", null, false, false,
                NotificationType.Notification, "", 0, 100, "", false, 0, 0)).toInt()
        }
        val model = ViewModelProvider(compose.activity)[NotificationsViewModel::class.java]
        // Reloaded before setContent so the list has rows; the wait below polls until the first
        // title is composed.
        model.reloadNotifications()
        compose.setContent { NotificationsListPage {} }
        compose.waitUntil { compose.onAllNodesWithText("Первое").fetchSemanticsNodes().isNotEmpty() }

        // Swipes right from x 0 to 800 px, across the row.
        compose.onNodeWithText("Первое").performTouchInput { swipeRight(0f, 800f) }
        compose.onNodeWithText("Сообщение удалено").assertExists()
        // Waits up to 10 s until reading the first row back gives notificationId 0.
        compose.waitUntil(10000) { db.ReadNotification(first).notificationId == 0 }

        // Keeps the list as published before marking, to compare it with the one published after.
        val shown = model.notifications.value
        compose.onNodeWithText("Второе").performTouchInput { longClick() }
        compose.onNodeWithText("Прочитано").performClick()
        // Waits up to 5 s for the database row's shown flag, then compares the two published
        // lists.
        compose.waitUntil(5000) { db.ReadNotification(second).isShown }
        // the page gets a new list with the row read; the list it showed before stays as it was
        assertEquals(listOf(false, true), listOf(shown, model.notifications.value).map { it.single { n -> n.notificationId == second }.isShown })
    }
}
