/*
 * Drives the app's clinic screens end to end under Robolectric. Each test signs a patient in and
 * starts the app through SignedInPatient. It then acts on the Compose semantics tree and the
 * MapKit MapView, asserting on visible text, started intents, map camera targets and the server
 * log that SignedInPatient keeps. Helpers that act idle the main looper afterwards, so the next
 * wait sees settled state.
 */
package ru.jalnezo.simedpatientcommon.clinics

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.yandex.mapkit.mapview.MapView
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
import ru.jalnezo.simedpatientcommon.testing.AppScreen.tapFirst
import ru.jalnezo.simedpatientcommon.testing.AppScreen.texts
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient
import ru.jalnezo.simedpatientcommon.testing.AppScreen.fromDrawer
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.serverLog

/** Jobs 8-14 (issues 9, 10, 20) from the app's start: the home branch list, a branch, its map, doctors, services, a promotion booked, the card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")  // the six doctors and the call button below them on one screen
class ClinicJobsTest {
    private val patient = SignedInPatient()

    /** Signs in, starts the app and runs [job] on the main screen StartActivity opens. */
    private fun main(job: (ActivityScenario<MainActivity>) -> Unit) {
        // before must run ahead of startApp; use closes the scenario once job returns.
        patient.before()
        SignedInPatient.startApp().use(job)
    }

    /** Clicks the one button (not a drawer item) whose text contains [text]. */
    private fun press(text: String) {
        // A node's text values are joined with spaces before the containment check, so text may
        // span several parts.
        val match = { n: androidx.compose.ui.semantics.SemanticsNode -> SemanticsActions.OnClick in n.config &&
            SemanticsProperties.Selected !in n.config && n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString(" ").contains(text) }
        // Waits for exactly one match, so a label shown on two buttons keeps the wait going just
        // as a missing one does.
        waitUntil("one button \"$text\"") { nodes().count { match(it.second) } == 1 }
        // The click action is invoked directly through semantics rather than by touch, and the
        // looper is then idled so its effects settle.
        nodes().single { match(it.second) }.second.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Depth-first search of the view tree that collects every MapView in child order.
     */
    private fun View.maps(): List<MapView> = if (this is MapView) listOf(this) else (this as? ViewGroup)?.let { g ->
        (0 until g.childCount).flatMap { g.getChildAt(it).maps() } } ?: emptyList()

    private fun ActivityScenario<MainActivity>.map(): MapView {
        var map: MapView? = null
        // Polls on the main thread until a MapView exists, and takes the last one in child order.
        waitUntil("a map laid out") { onActivity { map = it.window.decorView.maps().lastOrNull() }; map != null }
        return map!!
    }

    private fun MapView.tapCentre() {
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // DOWN and UP share one timestamp, making an instant tap at the view's centre in view
            // coordinates.
            dispatchTouchEvent(MotionEvent.obtain(time, time, action, width / 2f, height / 2f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A booking button: the patient is chosen, then the booking opens. */
    private fun book(button: String) {
        // Booking first asks which patient to book for, and the signed-in patient is chosen by
        // full name.
        press(button)
        await("Выберите пациента")
        press(patient.user.FIO())
        await("Выбор")
    }

    /**
     * Matching "/path " with the leading slash and trailing space rules out longer paths that
     * share a prefix. For example, OnGoToRecord would not match a logged
     * OnGoToRecordFromPromotion.
     */
    private fun serverCalled(path: String) = serverLog().any { "/$path " in it }

    @Test fun job8_theHomeListsTheBranchesWithTheDmsBannerLeadingToThePolicyForm() = main {
        await("ЛДЦ на Ленина")
        await("г. Екатеринбург, ул. Победы, д. 14")
        await("Записывайтесь на прием по ДМС")
        assertTrue(serverCalled("api/ClientProfile/GetDMSPolicies"))
        press("Заполнить")
        await("Добавление полиса ДМС")
    }

    @Test fun job9_aBranchPageShowsItsDetailsAndMiniMapAndOpensDoctorsAndBooking() = main { scenario ->
        press("ЛДЦ на Уралмаше")
        await("Пн–Пт 8:00–19:00")
        listOf("г. Екатеринбург, ул. Победы, д. 14", "+7 (343) 200-10-02", "uralmash@ldc.example").forEach { await(it) }
        // The mini map's camera must centre on the branch's latitude, within 1e-6 degrees.
        assertEquals(56.895183, scenario.map().map.cameraPosition.target.latitude, 1e-6)
        press("Врачи")
        await("Ближайшая запись на")
        // The doctor list must be filtered to this branch: a doctor of another branch is gone and
        // a doctor of this branch is present.
        waitUntil("branch 2's doctors only") { texts().none { "Петров Алексей" in it } && texts().any { "Смирнова" in it } }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        book("Записаться к врачу")
    }

    @Test fun job10_theMiniMapOpensTheMapWhosePinRoutesInYandexMapsAndWhichFindsMe() = main { scenario ->
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Location permission and a simulated GPS fix are set before the page opens, so the
        // my-location control has a position to move to.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = app.getSystemService(LocationManager::class.java)
        shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 56.8; longitude = 60.6; time = System.currentTimeMillis() })
        press("ЛДЦ на Ленина")
        await("Пн–Пт 8:00–20:00")
        val mini = scenario.map()
        mini.tapCentre()
        // Identity comparison: the page counts as open once a different MapView instance is found.
        waitUntil("the map page") { scenario.map() !== mini }
        scenario.map().tapCentre()
        press("Маршрут")
        var route: Intent? = null
        // Robolectric records started activities; the route button must have launched a map-app
        // URI routed to the branch.
        scenario.onActivity { route = shadowOf(it).nextStartedActivity }
        assertEquals("yandexmaps://maps.yandex.ru/?rtext=~56.838607,60.605514&rtt=auto", route!!.dataString)
        // The my-location button has neither text nor a description, so it is found as a clickable
        // node lacking both. It must sit lower than 64 px from the top, and the lowest such node
        // is taken.
        val myLocation = { nodes().map { it.second }.filter { SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config && it.boundsInRoot.top > 64 }.maxByOrNull { it.boundsInRoot.top } }
        waitUntil("the unlabelled my-location button") { myLocation() != null }
        myLocation()!!.config[SemanticsActions.OnClick].action!!()
        waitUntil("the camera on me") { scenario.map().map.cameraPosition.target.latitude == 56.8 }
    }


    @Test fun job14_theClientCardShowsTheBarcodeDiscountAndPoints() = main { scenario ->
        fromDrawer("Карта клиента")
        await(patient.user.FIO())
        await("Скидка:")
        await("5.0%")
        await("Накоплено баллов:")
        // The card's barcode comes from the activity-scoped UserDataViewModel, which must hold the
        // signed-in patient's barcode.
        scenario.onActivity { assertEquals(patient.barcode, ViewModelProvider(it)[UserDataViewModel::class.java].activeUserBarcode) }
    }

    @Test fun job11_doctorsShowTheirNearestSlotAndCardCallTheClinicAndBookWithTheDoctor() = main { scenario ->
        fromDrawer("Врачи")
        await("Все специальности")
        waitUntil("each doctor's nearest slot") { texts().count { "Ближайшая запись на" in it } == 6 }
        press("Позвонить")
        var call: Intent? = null
        scenario.onActivity { call = shadowOf(it).nextStartedActivity }
        // The call button must open the dialer rather than place the call, with the clinic phone
        // as the tel URI's number.
        assertEquals(Intent.ACTION_DIAL to "+7 (800) 000-00-00", call!!.action to call!!.data!!.schemeSpecificPart)
        press("Смирнова")
        await("Опыт работы:")
        book("Записаться на приём")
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

    /** The service promotion books its service with its doctor (issue 19: the doctor page crashed on the branch field). */
    @Test fun job13_aServicePromotionBooksAVisitForTheChosenPatient() = main {
        // The flow runs from the promotion through patient, doctor, service, date and time,
        // summary and paying at the clinic. It ends on the visits list, awaiting confirmation.
        press("Скидка 15% на УЗИ щитовидной железы")
        await("До конца месяца УЗИ щитовидной железы")
        book("Записаться")
        tapFirst("Васильева"); click("Далее")
        await("УЗИ щитовидной железы - 1400.00 ₽"); click("Далее")
        await("Выбор даты и времени")
        tapFirst("-"); tapFirst(":"); click("Далее")
        await("УЗИ щитовидной железы"); await("К оплате"); click("Подтвердить")
        click("Оплатить в клинике")
        await("Мои посещения")
        await("Ожидание подтверждения")
        // Both promotion endpoints must have been hit: one on entering booking from the promotion,
        // and one on creating the record.
        assertTrue(serverCalled("api/promotion/OnGoToRecordFromPromotion"))
        assertTrue(serverCalled("api/promotion/onCreateRecordFromPromotion"))
    }

}
