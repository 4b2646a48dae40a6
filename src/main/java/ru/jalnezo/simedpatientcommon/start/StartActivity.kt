/*
 * Entry activity that holds the system splash screen, then sends the user to phone login, a
 * welcome page or the main activity. onCreate keeps the splash visible while showSplashScreen is
 * true and hosts AppStartPage, passing it callbacks to drop the splash, open the main activity or
 * run the routing check. showFirstNecessaryFragment reads the current user from the database and
 * the app start time from shared preferences. It then either launches another activity in a fresh
 * task or hides the splash and sets showWelcomePage, so the Compose page recomposes with the
 * welcome state.
 */
package ru.jalnezo.simedpatientcommon.start

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.Date
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel

open class StartActivity : AppCompatActivity() {
    companion object {
        const val SPLASH_SCREEN_TIMEOUT_MS = 3000L
        /**
         * Milliseconds: once more than 300000 ms, five minutes, have passed since the stored start
         * time, the welcome page is shown.
         */
        const val WELCOME_TIMEOUT_MS = 300000
        const val ARG_TARGET_TYPE = "target_type"
        const val ARG_TARGET_ID = "target_id"
        const val ARG_NOTIFICATION_ID = "notificationId"
        const val ARG_NOTIFICATION_LOCAL_ID = "notificationLocalId"
        const val ARG_NOTIFICATION_TYPE = "notificationType"
        const val ARG_CLIENT_CARD = "clientCard"
        const val ARG_APP_START_TIME = "app_start_time"
        const val ARG_CLINIC_ID = "clinic_id"
        const val ARG_DOC_ID = "DOC_ID"
    }

    /**
     * Extras of the launching intent, passed unchanged to whichever activity is launched next.
     */
    var mainActivityExtras: Bundle? = null
        private set

    private val showWelcomePage = MutableStateFlow(false)

    /**
     * Volatile because showFirstNecessaryFragment can run off the UI thread, as its use of
     * runOnUiThread shows, while the splash condition reads this flag.
     */
    @Volatile
    private var showSplashScreen = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash stays up while this returns true; only the AppStartPage callback or the
        // welcome branch sets the flag to false.
        installSplashScreen().setKeepOnScreenCondition {
            showSplashScreen
        }

        mainActivityExtras = intent.extras
        super.onCreate(savedInstanceState)

        val view = ComposeView(this)
        view.setContent {
            val state =
                showWelcomePage.collectAsState()
            Column(
                modifier = Modifier
                    .background(Color.White)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                AppStartPage(
                    state.value,
                    ::showMainActivity,
                    { showSplashScreen = false },
                    ::showFirstNecessaryFragment
                )
            }
        }

        setContentView(view)
    }

    internal fun showMainActivity() {
        runOnUiThread {
            launchActivity(mainActivityClass, mainActivityExtras)
        }
    }

    internal fun showFirstNecessaryFragment() {
        val clinicId = DataPathDefault.clinicIdLoadFromXml(this)
        val db = ApplicationDataManager.getInstance(this).getDatabase()
        val user = db.getCurrentUser()
        // A missing user, or one not registered in the clinic whose id is read from XML, must log
        // in by phone first.
        if (user == null || !db.isRegisteredInClinic(clinicId, user.PatientId)) {
            runOnUiThread {
                launchActivity(PhoneLoginActivity::class.java, mainActivityExtras)
            }
        } else {
            if (isNeedToShowWelcome()) {
                // The splash is released here because this branch launches no activity, and the
                // welcome page must become visible.
                showSplashScreen = false
                showWelcomePage.value = true
            } else {
                showMainActivity()
            }
        }
    }

    val mainActivityClass: Class<*>
        get() {
            val simedApplication = (application as SimedApplication)
            return simedApplication.mainActivityClass
        }

    private fun isNeedToShowWelcome(): Boolean {
        val startTime = getSharedPreferences(TokenModel.SharedPreferencesName,
            MODE_PRIVATE
        ).getLong(ARG_APP_START_TIME, 0L)
        // A missing start time reads as 0, so the gap is huge and the welcome page shows. For
        // example, a start 400000 ms ago gives 400000 > 300000, which is true.
        return Date().time - startTime > WELCOME_TIMEOUT_MS
    }

    private fun launchActivity(tClass: Class<*>, extras: Bundle?) {
        val intent = Intent(this, tClass)
        if (extras != null) {
            intent.putExtras(extras)
        }
        // NEW_TASK together with CLEAR_TASK clears the current task, including this activity, so
        // Back cannot return to the splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

}
