package senatorov.roman.simedpatient_security

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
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
import senatorov.roman.simedpatient_security.managers.AppLockActivity
import senatorov.roman.simedpatient_security.managers.LockManager
import java.time.Duration

// Stands in for the app's CustomPinActivity (same overrides) until that class builds (issue 7).
class TestPinActivity : AppLockActivity() {
    override fun showForgotDialog() {}
    override fun onPinFailure(i: Int) {}
    override fun onPinSuccess(i: Int) = finish()
}

class TestLockedActivity : PinCompatActivity()

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PinLockTest {
    private fun Activity.enter(pin: String) = pin.forEach { digit ->
        val found = ArrayList<View>()
        window.decorView.findViewsWithText(found, digit.toString(), View.FIND_VIEWS_WITH_TEXT)
        found.filterIsInstance<Button>().single { it.text == digit.toString() }.performClick()
    }

    @Test fun pinSetTwiceLocksAfterTheTimeoutAndOnlyTheRightPinUnlocks() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val lockManager = LockManager.getInstance() as LockManager<TestPinActivity>
        lockManager.enableAppLock(app, TestPinActivity::class.java)
        lockManager.appLock.setTimeout(180000)

        val setPin = Robolectric.buildActivity(TestPinActivity::class.java,
            Intent(app, TestPinActivity::class.java).putExtra("type", 0)).setup().get()
        setPin.enter("1234")
        assertFalse(setPin.isFinishing)
        setPin.enter("1234")
        assertTrue(setPin.isFinishing)

        val locked = Robolectric.buildActivity(TestLockedActivity::class.java).setup()
        fun awayFor(seconds: Long): Intent? {
            locked.pause().stop()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
            locked.start().resume()
            return shadowOf(locked.get()).nextStartedActivity
        }
        assertNull(shadowOf(locked.get()).nextStartedActivity)
        assertNull(awayFor(179))
        val lockIntent = awayFor(181)!!
        assertEquals(TestPinActivity::class.java.name, lockIntent.component!!.className)

        val unlock = Robolectric.buildActivity(TestPinActivity::class.java, lockIntent).setup().get()
        unlock.enter("4321")
        assertFalse(unlock.isFinishing)
        unlock.enter("1234")
        assertTrue(unlock.isFinishing)
    }
}
