package ru.jalnezo.simedpatientcommon.clinics

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalnezo.ldc.MainActivity
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.start.StartActivity
import ru.jalnezo.simedpatientcommon.testing.AppScreen.await
import ru.jalnezo.simedpatientcommon.testing.AppScreen.click
import ru.jalnezo.simedpatientcommon.testing.AppScreen.input
import ru.jalnezo.simedpatientcommon.testing.AppScreen.nodes
import ru.jalnezo.simedpatientcommon.testing.AppScreen.texts
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient

/** Jobs 8, 12, 14 (issues 9, 10) from the app's start: the home branch list, services and prices, the client card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")  // the doctors list and its call button on one screen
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




    @Test fun job14_theClientCardShowsTheBarcodeDiscountAndPoints() = main { scenario ->
        fromDrawer("Карта клиента")
        await(patient.user.FIO())
        await("Скидка:")
        await("5.0%")
        await("Накоплено баллов:")
        scenario.onActivity { assertEquals(patient.barcode, ViewModelProvider(it)[UserDataViewModel::class.java].activeUserBarcode) }
    }


    @Test fun job12_servicesAndPricesBySpecialityAreSearchableDownToOneService() = main {
        fromDrawer("Услуги")
        await("Специальности")
        press("Терапевт")
        await("Стоимость 2200.00 ₽")
        input("повтор", "Поиск услуг")
        waitUntil("the search applied") { texts().none { "Приём терапевта первичный" in it } }
        press("Приём терапевта повторный")
        await("Стоимость: 1800.00 ₽")
    }

    /** Opens the drawer with the top bar's menu button and picks the item. */
    private fun fromDrawer(item: String) {
        nodes().map { it.second }.filter { SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            it.boundsInRoot.width > 0 && it.boundsInRoot.bottom < 64 }.minBy { it.boundsInRoot.left }.config[SemanticsActions.OnClick].action!!()
        waitUntil("the drawer open") { "Close navigation menu" in texts() }
        click(item)
    }
}
