/*
 * Books appointments through the real main screen, using semantic-node helpers and a signed-in
 * test patient. bookUpToPayment goes from the drawer through patient, visit type, speciality,
 * doctor, service and time to the payment choice, and both tests go on from there. The online
 * payment test then stands in for the payment page and the WebView, and checks the result in the
 * stub server's log and on screen. Both tests run on a fixed 411 by 914 dp screen.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import android.content.Intent
import android.webkit.WebView
import androidx.test.core.app.ActivityScenario
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentActivity
import ru.jalnezo.simedpatientcommon.testing.AppScreen.enterIdentityDocument
import ru.jalnezo.simedpatientcommon.testing.AppScreen.input
import ru.jalnezo.ldc.MainActivity
import ru.jalnezo.simedpatientcommon.testing.AppScreen.await
import ru.jalnezo.simedpatientcommon.testing.AppScreen.click
import ru.jalnezo.simedpatientcommon.testing.AppScreen.nodes
import ru.jalnezo.simedpatientcommon.testing.AppScreen.texts
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.startApp
import ru.jalnezo.simedpatientcommon.testing.AppScreen.tapFirst
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.serverLog

/** Booking an appointment (job 15), from the main screen. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h914dp")
class BookingJobsTest {
    /**
     * Supplies the signed-in patient whose user data and SMS signing the tests use.
     */
    @get:Rule val patient = SignedInPatient()



    /** My records -> book: doctor's visit, the first speciality, Иванова, the first visit, the first free time. */
    private fun bookUpToPayment() {
        // Opens the drawer by tapping the leftmost node that has a click action and no text,
        // nonzero width, and a bottom edge above 64 px. Its click action is invoked directly.
        nodes().map { it.second }.filter { SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            it.boundsInRoot.width > 0 && it.boundsInRoot.bottom < 64 }.minBy { it.boundsInRoot.left }.config[SemanticsActions.OnClick].action!!()
        // "Close navigation menu" shows up among the texts only once the drawer is open.
        waitUntil("the drawer open") { "Close navigation menu" in texts() }
        click("Мои записи")
        await("Мои посещения")
        click("Записаться на приём")
        // Booking starts by choosing the patient by surname.
        tapFirst(patient.user.Surname)
        tapFirst("Приём врача")
        // Both the first speciality and "Любая" must be shown before going on.
        await("Терапевт"); await("Любая")
        click("Далее")
        tapFirst("Иванова"); click("Далее")
        tapFirst("Приём терапевта первичный"); click("Далее")
        await("Выбор даты и времени")
        // Taps the first node containing "-" as the date, then the first containing ":" as the
        // time.
        tapFirst("-"); tapFirst(":"); click("Далее")
        await("К оплате"); click("Подтвердить")
        await("Оплатить в клинике")
    }

    @Test fun job15_aVisitBookedAndPaidAtTheClinicIsListedInMyRecords() {
        startApp().use {
            bookUpToPayment()
            // Paying at the clinic returns to My visits, with the record awaiting confirmation.
            click("Оплатить в клинике")
            await("Мои посещения")
            await("Ожидание подтверждения")
        }
    }

    @Test fun job16_aVisitIsPaidOnlineWithItsDocumentsSignedByTheSmsCode() {
        startApp().use { main ->
            bookUpToPayment()
            click("Оплатить онлайн")
            // The documents include the service contract, not signed yet: the app asks for the identity document first
            click("Ввести документ, удостоверяющий личность")
            enterIdentityDocument()
            // Once the clinic accepts it (the main screen asks every 30 s) the order's documents are shown to sign
            await("Прочитайте до конца", 45_000)
            // The CreateOrder line in the server log shows the order exists before signing.
            waitUntil("the order made") { serverLog().any { "POST /api/Web/CreateOrder " in it } }
            patient.signWithSmsCode()
            var payment: Intent? = null
            // Polls the intents the main activity has started until one targets the payment
            // screen. nextStartedActivity takes intents off the queue, so any earlier intent is
            // dropped.
            waitUntil("the payment screen started") { main.onActivity { payment = shadowOf(it).nextStartedActivity }
                payment?.component?.className == OrderPaymentActivity::class.java.name }
            ActivityScenario.launch<OrderPaymentActivity>(payment).use { screen ->
                // The payment page: Robolectric's WebView loads nothing, so its card form is sent as the page sends it,
                // and the page's redirect is handed to the activity's WebView client as the WebView would hand it
                val page = URL(payment!!.getStringExtra(OrderPaymentActivity.ORDER_PAYMENT_URL))
                // Redirects are turned off so the 303 status and its Location header can be read.
                val form = (page.openConnection() as HttpURLConnection).apply { requestMethod = "POST"; doOutput = true
                    instanceFollowRedirects = false; setRequestProperty("Content-Type", "application/x-www-form-urlencoded") }
                form.outputStream.use { it.write("card=4111111111111111&expiry=12%2F30&cvc=123".toByteArray()) }
                assertEquals(303, form.responseCode)
                // The Location is resolved against the page URL, so a relative redirect becomes
                // absolute.
                val success = URL(page, form.getHeaderField("Location")).toString()
                screen.onActivity { val web = it.findViewById<WebView>(R.id.wv_browser)
                    shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, success) }
                // The activity shows this toast once it has handled the success URL.
                waitUntil("the payment screen closed", 10_000) { ShadowToast.getTextOfLatestToast() == "Оплата завершена" }
            }
            // Waits for a sign call answered with status 200; the quote before the status marks
            // where the request line ends.
            waitUntil("the documents signed on the server") { serverLog().any { "POST /api/reception/SignReceptionDocument " in it && "\" 200 " in it } }
            assertTrue(serverLog().any { " PAID order " in it })
            await("Мои посещения")
            // "не оплачено" also contains "оплачено", so it is excluded to make sure an unpaid
            // label doesn't count.
            waitUntil("the visit shown paid", 45_000) { texts().any { "оплачено" in it && "не оплачено" !in it } }
        }
    }
}

