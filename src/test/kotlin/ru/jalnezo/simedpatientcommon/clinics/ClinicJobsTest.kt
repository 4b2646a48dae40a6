package ru.jalnezo.simedpatientcommon.clinics

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.ldc.MainActivity
import ru.jalnezo.simedpatientcommon.start.StartActivity
import ru.jalnezo.simedpatientcommon.testing.AppScreen.await
import ru.jalnezo.simedpatientcommon.testing.AppScreen.nodes
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient

/** Jobs 8-14 (issues 9, 10) from the app's start, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ClinicJobsTest {
    private val patient = SignedInPatient()

    /** Signs in, starts the app and runs [job] on the main screen StartActivity opens. */
    private fun main(job: (ActivityScenario<MainActivity>) -> Unit) {
        patient.before()
        var main: Intent? = null
        ActivityScenario.launch(StartActivity::class.java).use { start ->
            waitUntil("the main screen started") { start.onActivity { main = shadowOf(it).nextStartedActivity }; main != null }
        }
        ActivityScenario.launch<MainActivity>(main).use(job)
    }

    /** Clicks the one button (not a drawer item) whose text contains [text]. */
    private fun press(text: String) {
        val match = { n: androidx.compose.ui.semantics.SemanticsNode -> SemanticsActions.OnClick in n.config &&
            SemanticsProperties.Selected !in n.config && n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString(" ").contains(text) }
        waitUntil("one button \"$text\"") { nodes().count { match(it.second) } == 1 }
        nodes().single { match(it.second) }.second.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun serverCalled(path: String) = File("target/stub-server.log").readLines().any { "/$path " in it }

    @Test fun job8_theHomeListsTheBranchesWithTheDmsBannerLeadingToThePolicyForm() = main {
        await("ЛДЦ на Ленина")
        await("г. Екатеринбург, ул. Победы, д. 14")
        await("Записывайтесь на прием по ДМС")
        assertTrue(serverCalled("api/ClientProfile/GetDMSPolicies"))
        press("Заполнить")
        await("Добавление полиса ДМС")
    }
}
