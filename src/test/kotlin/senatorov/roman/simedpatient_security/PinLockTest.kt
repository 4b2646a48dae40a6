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
import ru.jalnezo.simedpatientcommon.CustomPinActivity
import senatorov.roman.simedpatient_security.managers.LockManager
import java.time.Duration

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
        val lockManager = LockManager.getInstance() as LockManager<CustomPinActivity>
        lockManager.enableAppLock(app, CustomPinActivity::class.java)
        lockManager.appLock.setTimeout(180000)

        val setPin = Robolectric.buildActivity(CustomPinActivity::class.java,
            Intent(app, CustomPinActivity::class.java).putExtra("type", 0)).setup().get()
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
        assertEquals(CustomPinActivity::class.java.name, lockIntent.component!!.className)

        val unlock = Robolectric.buildActivity(CustomPinActivity::class.java, lockIntent).setup().get()
        unlock.enter("4321")
        assertFalse(unlock.isFinishing)
        unlock.enter("1234")
        assertTrue(unlock.isFinishing)
    }
}
