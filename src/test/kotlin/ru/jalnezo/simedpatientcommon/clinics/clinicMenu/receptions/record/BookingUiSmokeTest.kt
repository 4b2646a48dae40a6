package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import ru.jalnezo.simedpatientcommon.Decode
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.*
import ru.jalnezo.simedpatientcommon.core.entities.ActionGUID
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h914dp")
class BookingUiSmokeTest {
    @get:Rule val rule = createAndroidComposeRule<ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val api = ApiClient.getService(app)
    private val db = ApplicationDataManager.getInstance(app).database
    private val phone = "900333" + (1000..9999).random()
    private fun sms(kind: String) =
        File("target/stub-server.log").readLines().last { " SMS $phone $kind " in it }.substringAfterLast(' ')

    private fun signUp() = runBlocking {
        val guid = Decode.MD5(phone + app.getString(R.string.keyForPhoneConfirmation))
        api.registerPhoneRequest(PhoneConfirmationRequest(1, phone, guid))
        api.registerPhoneConfirm(CodeConfirmationRequest(1, sms("register"), phone, "ldc"))
        ApplicationDataManager.getInstance(app).authManager
            .setToken(api.getTokenAsync(username = "$phone@ldc", password = sms("password")).access_token)
        val user = UserDataModel(0, phone, "Пётр", "Петров", "Петрович", "1990-01-02", "м", true, true, 0)
        val request = api.newAuthorization(PatientAuthorizationRequest(1, Patient = user))
        delay(3200)
        val barcode = api.checkAuthorization(ActionGUID(request.ActionGUID)).Clinic!!.Barcode
        db.AddPatient(user)
        db.AddPatientInClinic(user.PatientId, 1, barcode, true)
        db.setMainUser(user.PatientId)
    }

    private fun dump(t: String) { val n = rule.onAllNodes(isRoot()); println("TREE for " + t + ":\n" + (0 until n.fetchSemanticsNodes().size).joinToString("\n") { n[it].printToString(40) }) }
    private fun waitText(t: String, ms: Long = 20000) = try { rule.waitUntil(ms) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { dump(t); throw e }

    @Test fun book() { flow("Оплатить в клинике") }

    @Test fun payOnline() {
        val (done, _) = flow("Оплатить онлайн", online = true)
    }

    private fun flow(pay: String, online: Boolean = false): Pair<String?, Unit> {
        signUp()
        if (online) {
            ru.jalnezo.simedpatientcommon.core.database.SettingsDBHelper(app).writeSetting(ru.jalnezo.simedpatientcommon.core.entities.MobileSetting("UseEDocumentSigning", "true"), 1, true)
            val signDocs = ViewModelProvider(rule.activity)[ru.jalnezo.simedpatientcommon.core.models.SignDocsViewModel::class.java]
            signDocs.setOnSignRequestListener { signDocs.setShowSignDocsDialog(true) }
            ViewModelProvider(rule.activity)[ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel::class.java].registerReceivers()
        }
        ViewModelProvider(rule.activity)[UserDataViewModel::class.java].init()
        var done: String? = null
        rule.runOnUiThread { rule.activity.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = ReceptionRecordRoute(1, 0)) {
                ReceptionRecordScreen({ done = it }, {})
            }
        } }
        waitText("Приём врача"); rule.onNodeWithText("Приём врача").performClick()
        waitText("Выбор специальности"); waitText("Терапевт")
        rule.waitUntil(20000) { rule.onAllNodesWithText("Любая", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("Далее").performClick()
        waitText("Выбор врача"); waitText("Иванова")
        rule.onAllNodesWithText("Иванова", substring = true)[0].performClick()
        rule.onNodeWithText("Далее").performClick()
        waitText("Выбор услуг"); waitText("Приём терапевта первичный")
        rule.onNodeWithText("Приём терапевта первичный", substring = true).performClick()
        rule.onNodeWithText("Далее").performClick()
        waitText("Выбор даты и времени")
        rule.waitUntil(20000) { rule.onAllNodes(hasClickAction() and isEnabled() and hasText("-", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasClickAction() and isEnabled() and hasText("-", substring = true))[0].performClick()
        rule.waitUntil(20000) { rule.onAllNodes(hasClickAction() and hasText(":", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasClickAction() and hasText(":", substring = true))[0].performClick()
        rule.onNodeWithText("Далее").performClick()
        waitText("Подтверждение записи")
        rule.waitUntil(20000) { rule.onAllNodesWithText("К оплате", substring = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Подтвердить").performClick()
        waitText("Оплатить в клинике")
        rule.onNodeWithText(pay).performClick()
        if (online) {
            waitText("Подписать", 30000)
            rule.waitUntil(30000) { rule.onAllNodes(hasText("Подписать") and hasClickAction() and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            rule.onNode(hasText("Подписать") and hasClickAction()).performClick()
            rule.waitUntil(30000) { File("target/stub-server.log").readText().contains(" SMS $phone sign ") }
            rule.waitUntil(30000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            try { rule.onAllNodes(hasSetTextAction()).onLast().performTextInput(sms("sign")) } catch (e: Throwable) { dump("code"); throw e }
            rule.waitUntil(30000) { done != null }
            val started = org.robolectric.Shadows.shadowOf(rule.activity).nextStartedActivity
            println("STARTED: " + started + " " + started?.extras?.keySet()?.map { it + "=" + started.extras!!.get(it) })
            val url = started.getStringExtra("payment_url")!!
            val payActivity = org.robolectric.Robolectric.buildActivity(ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.OrderPaymentActivity::class.java, started).setup().get()
            val web = payActivity.findViewById<android.webkit.WebView>(R.id.wv_browser)
            val client = org.robolectric.Shadows.shadowOf(web).webViewClient
            val c = (java.net.URL(url).openConnection() as java.net.HttpURLConnection).apply { requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false; outputStream.write("card=4111111111111111&expiry=12/39&cvc=123".toByteArray()) }
            println("PAY " + c.responseCode + " " + c.getHeaderField("Location"))
            client.shouldOverrideUrlLoading(web, java.net.URL(java.net.URL(url), c.getHeaderField("Location")).toString())
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
            rule.waitUntil(30000) { File("target/stub-server.log").readText().contains("SignReceptionDocument") }
            println("SIGNED: " + File("target/stub-server.log").readLines().filter { "Sign" in it })
        }
        rule.waitUntil(20000) { done != null }
        println("DONE: $done")
        return done to Unit
    }
}
