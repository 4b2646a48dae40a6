/*
 * Checks the PIN lock through its whole cycle on plain Android views. A PIN is set by entering it
 * twice in CustomPinActivity with type 0. The main activity is then stopped and resumed after
 * simulated absences to see whether a lock screen is started. The lock is finally cleared through
 * the forgotten-PIN dialog with the account password. Time passes only on the main looper's clock
 * through idleFor, so 179 and 181 seconds fall on either side of the 180-second timeout.
 */
package ru.jalnezo.simedpatientcommon.start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simedpatientcommon.CustomPinActivity
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient

/** Job 5: the PIN lock SimedApplication sets up (CustomPinActivity, 180 s), and its reset with the account password. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SimedApplication::class)
class PinLockTest {
    /**
     * Finds the button by its label in the activity's view tree and requires exactly one Button
     * with that exact text. It then idles the main looper so the click's effects run before the
     * next step.
     */
    private fun Activity.press(text: String) {
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        found.filterIsInstance<Button>().single { it.text == text }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * Each digit is pressed on its own: "1234" becomes presses of the buttons labelled 1, 2, 3 and
     * 4.
     */
    private fun Activity.enter(pin: String) = pin.forEach { press(it.toString()) }

    @Test fun afterThreeMinutesAwayThePinIsAskedAndTheAccountPasswordResetsIt() {
        val app = SignedInPatient.freshProcess()
        // a real account: the app drops a token the server refuses, and with no token the password dialog does nothing
        val patient = SignedInPatient().apply { account(app) }
        val setPin = Robolectric.buildActivity(CustomPinActivity::class.java,
            Intent(app, CustomPinActivity::class.java).putExtra("type", 0)).setup().get()
        // The first entry leaves the activity open; it finishes only after the second, matching
        // entry.
        setPin.enter("1234")
        assertFalse(setPin.isFinishing)
        setPin.enter("1234")
        assertTrue(setPin.isFinishing)

        // The main activity class comes from the application and is cast so that Robolectric can
        // build it as a plain Activity.
        val main = Robolectric.buildActivity((app as SimedApplication).mainActivityClass as Class<Activity>).setup()
        // Simulates leaving the app: pause and stop, advance the looper clock by the given
        // seconds, then start and resume. It returns the activity that resume started, or null if
        // none was started.
        fun awayFor(seconds: Long): Intent? {
            shadowOf(main.get()).clearNextStartedActivities()   // one queue for every activity: only what this return starts
            main.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
            main.start().resume()
            return shadowOf(main.get()).nextStartedActivity
        }
        // 179 s stays under the 180 s timeout, so resuming starts nothing; 181 s passes it, and a
        // CustomPinActivity intent is expected.
        assertNull(awayFor(179))
        val lockIntent = awayFor(181)!!
        assertEquals(CustomPinActivity::class.java.name, lockIntent.component!!.className)

        // The lock intent is built into a real activity so that its own PIN entry and dialog can
        // be exercised.
        val lock = Robolectric.buildActivity(CustomPinActivity::class.java, lockIntent).setup().get()
        lock.enter("4321")
        assertFalse(lock.isFinishing)
        lock.press("Забыли PIN-код?")
        // The dialog is found by the tag CustomPinActivity uses when it shows it; requireDialog
        // throws if the fragment has no dialog yet.
        val dialog = (lock.supportFragmentManager.findFragmentByTag("CustomPinActivity") as DialogFragment).requireDialog()
        fun tryPassword(password: String) {
            dialog.findViewById<EditText>(R.id.et_password)!!.setText(password)
            dialog.findViewById<Button>(R.id.btn_password)!!.performClick()
        }
        // A wrong password only shows the toast and keeps the lock. The right one finishes the
        // lock and asks for a new PIN of type 0 through startActivityForResult.
        tryPassword(patient.password + "x")
        assertEquals("Неверный пароль", ShadowToast.getTextOfLatestToast())
        assertFalse(lock.isFinishing)
        tryPassword(patient.password)
        assertTrue(lock.isFinishing)
        val newPin = shadowOf(lock).nextStartedActivityForResult.intent
        assertEquals(CustomPinActivity::class.java.name to 0, newPin.component!!.className to newPin.getIntExtra("type", -1))
        // After the password reset, the test expects that even 181 s away starts no lock screen.
        assertNull(awayFor(181))
    }
}
