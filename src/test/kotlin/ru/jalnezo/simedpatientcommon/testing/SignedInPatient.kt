/*
 * Shared test fixture: a signed-in patient, authorized in the clinic, prepared through the app's own code the way
 * sign-up leaves it (issue 7), so that a job test of a later issue can start at the main screen as after login.
 *
 * Run such a test against the stub server:  PORT=<port> stubs/server/with-server.sh mvn -B -o -q test -Dtest=MyJobTest
 *
 *   @RunWith(RobolectricTestRunner::class)
 *   @Config(application = SimedApplication::class)            // LDCApplication once ldc/MainActivity builds
 *   class MyJobTest {
 *       @get:Rule(order = 0) val patient = SignedInPatient()   // first: it runs before the activity starts
 *       @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
 *       @Test fun job() { ... patient.user.PatientId, patient.barcode, patient.phone, patient.password ... }
 *   }
 *
 * What it does, as the app does it: a fresh process (freshProcess), the phone confirmed with the SMS code and the
 * token taken with the SMS password (ApiClient), the account made by AccountUtils.createAccount, the clinic list
 * and the settings loaded, the own profile added as the main user (DBHelper), the clinic authorization requested by
 * ClinicAuthViewModel and awaited by AuthorizationCheckerService (about 5 s), and the app's start time set so that
 * StartActivity goes straight on to the main screen.
 * freshProcess() alone gives the state of a first start after install; sms(phone, kind) reads the last code or
 * password the stub server sent (stubs/server/README.md). AppScreen drives the screens.
 */
package ru.jalnezo.simedpatientcommon.testing

import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import androidx.test.core.app.ActivityScenario
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.ldc.MainActivity
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.Decode
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicAuthViewModel
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.CodeConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PhoneConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.repository.ClinicRepository
import ru.jalnezo.simedpatientcommon.core.repository.InsuranceOrganizationsRepository
import ru.jalnezo.simedpatientcommon.start.StartActivity
import senatorov.roman.simedpatient_security.managers.LockManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/**
 * As a JUnit rule, before runs ahead of the test. account, profile and authorize are public too,
 * so a test can stop after any of them to get an earlier state.
 */
class SignedInPatient : ExternalResource() {
    /**
     * Set by account: a random new phone and the password the server sent by SMS.
     */
    lateinit var phone: String
    lateinit var password: String
    /**
     * Set by profile, then replaced in authorize by the main user read back from the database.
     */
    lateinit var user: UserDataModel
    /**
     * Set by authorize from the clinic's record for this patient.
     */
    lateinit var barcode: String

    /**
     * The steps run in order, each needing what the one before left: profile uses phone, and
     * authorize uses user.
     */
    public override fun before() {
        val app = freshProcess()
        account(app)
        profile(app)
        authorize(app)
        // A start time of now sends StartActivity straight on to the main screen. commit writes
        // the value before any activity can read it.
        app.getSharedPreferences(TokenModel.SharedPreferencesName, Context.MODE_PRIVATE).edit()
            .putLong(StartActivity.ARG_APP_START_TIME, System.currentTimeMillis()).commit()
    }

    /** Sign-up's first step: the phone confirmed, the account made with the password sent by SMS. */
    fun account(app: Application) {
        val service = ApiClient.getService(app)
        val medorgId = DataPathDefault.clinicIdLoadFromXml(app)
        val prefix = app.getString(R.string.phone_prefix_for_token)
        phone = newPhone()
        // The three calls run in sequence. The phone request is signed with MD5 of the phone plus
        // the app's key, and the confirmation carries the registration code read from the log. The
        // token is then requested with the username phone@prefix and the password from the SMS.
        val token = runBlocking {
            service.registerPhoneRequest(PhoneConfirmationRequest(medorgId, phone,
                Decode.MD5(phone + app.getString(R.string.keyForPhoneConfirmation))!!))
            service.registerPhoneConfirm(CodeConfirmationRequest(medorgId, sms(phone, "register"), phone, prefix))
            password = sms(phone, "password")
            service.getTokenAsync(username = "$phone@$prefix", password = password)
        }.access_token
        // The account is stored through the app's own auth manager, with the token just obtained.
        ApplicationDataManager.getInstance(app).authManager.createAccount(phone, password, token)
        SettingsManager.loadSettingsAndSaveInDb(app)
        val clinics = ClinicRepository.getInstance(app).apply { fetch() }
        // Loading finishes in the background. It counts as done once the clinic is known and
        // PhoneValidationMode is no longer 0.
        AppScreen.waitUntil("clinic and settings loaded") { clinics.getClinic(medorgId) != null && SettingsManager.getIntOption(app, SettingType.PhoneValidationMode) != 0 }
    }

    /** The own profile, stored as the main user; a surname of its own, as the clinic refuses one person under two phones. */
    fun profile(app: Application) {
        val db = ApplicationDataManager.getInstance(app).database
        // The surname includes the phone, so every run's patient is a different person to the
        // clinic.
        user = db.AddPatient(UserDataModel(0, phone, "Пётр", "Проверкин$phone", "Иванович", "1990-01-01", "M", true, true,
            FamilyRole.Other.type))
        db.setMainUser(user.PatientId)
    }

    /** The clinic's approval of the main user, with the card number it gives. */
    fun authorize(app: Application) {
        val db = ApplicationDataManager.getInstance(app).database
        val medorgId = DataPathDefault.clinicIdLoadFromXml(app)
        // The view model is made directly with the application, outside any activity.
        val auth = ClinicAuthViewModel(app)
        auth.start(medorgId, user.PatientId)
        // The request counts as filed once actionGUID has a value.
        AppScreen.waitUntil("authorization requested") { auth.actionGUID.value != null }
        // The checker service is built and started by hand, then destroyed once the patient is
        // registered in the clinic.
        val checker = Robolectric.buildService(AuthorizationCheckerService::class.java).create().startCommand(0, 1)
        AppScreen.waitUntil("authorized", 20_000) { db.isRegisteredInClinic(medorgId, user.PatientId) }
        checker.destroy()
        user = db.mainUser!!
        // first throws if the clinic's patient list holds no record for this patient.
        barcode = db.ReadClinic_Patients(medorgId).first { it.PatientId == user.PatientId }.Barcode
    }

    /** Signs the open document sheet with the code sent by SMS, a wrong code first (refused). The sheet's "Подписать"
     *  is enabled once its WebView is scrolled to the end; Robolectric's WebView has no height (and renders nothing),
     *  so it can't be scrolled: the button's own click action is invoked instead. */
    fun signWithSmsCode() {
        // Exactly one clickable with the text "Подписать" must be on screen; single throws
        // otherwise.
        AppScreen.nodes().map { it.second }.single { SemanticsActions.OnClick in it.config &&
            it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Подписать" }.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
        // Waits until the log holds a "sign" SMS for this phone before reading its code.
        AppScreen.waitUntil("the code sent") { serverLog().any { " SMS $phone sign " in it } }
        val code = sms(phone, "sign")
        // The wrong code is the right one plus one, wrapped to four digits: 1234 becomes 1235, and
        // 9999 becomes 0000.
        AppScreen.input("%04d".format((code.toInt() + 1) % 10000), "Введите код из смс")
        AppScreen.await("Неверный код подтверждения")
        // The right code is entered only after the refusal has been shown.
        AppScreen.input(code, "Введите код из смс")
    }

    companion object {
        /**
         * Robolectric keeps one class loader for all tests, so the app's process-wide singletons would outlive the
         * test (and its Application) that made them: they are dropped and the Application's onCreate runs again.
         */
        /** The app's start: StartActivity goes on to the main screen, which is then launched as the system would. */
        fun startApp(): ActivityScenario<MainActivity> {
            // Hands over as the system would: the intent StartActivity starts is captured, its
            // scenario is closed, and the intent is launched. The caller owns the returned
            // scenario and must close it.
            var main: android.content.Intent? = null
            ActivityScenario.launch(StartActivity::class.java).use { start ->
                AppScreen.waitUntil("the main screen started") { start.onActivity { main = shadowOf(it).nextStartedActivity }; main != null }
            }
            return ActivityScenario.launch(main)
        }

        fun freshProcess(): Application {
            // Each listed static singleton field is set to null by reflection, so nothing built
            // for an earlier test's Application is reused.
            for ((owner, field) in listOf(ApplicationDataManager::class.java to "instance", ApiClient::class.java to "client",
                ClinicRepository::class.java to "instance", InsuranceOrganizationsRepository::class.java to "instance",
                ActionsService::class.java to "INSTANCE", LockManager::class.java to "instance")) {
                owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
            }
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Animations off, as on a test device: Robolectric draws each next frame of a spinner's endless animation
            // at once, so the looper would never get idle
            Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
            (app as? SimedApplication)?.onCreate()
            return app
        }

        /**
         * A 9 followed by nine random digits, so the result is always ten digits, e.g. 9123456789.
         */
        fun newPhone() = "9" + (100000000..999999999).random()

        /** The stub server's log (stubs/server/README.md): a line for each request it answered and each SMS it sent. */
        fun serverLog(): List<String> = File("target/stub-server.log").readLines()

        /**
         * Takes the last log line naming the phone and kind and returns its final space-separated
         * word. It throws if no such SMS was logged.
         */
        fun sms(phone: String, kind: String): String = serverLog()
            .last { it.contains(" SMS $phone $kind ") }.substringAfterLast(' ')

        /** The test's own request to the stub server (as the clinic's side or a setup step), with the account's token. */
        fun call(path: String, body: Map<String, Any>, vararg headers: Pair<String, String>): org.json.JSONObject {
            val app = ApplicationProvider.getApplicationContext<Application>()
            // Posts the map as JSON to the app's server URL with the account's bearer token.
            val request = okhttp3.Request.Builder().url(DataPathDefault.getServerUrl(app) + path)
                .header("Authorization", "Bearer " + ApplicationDataManager.getInstance(app).authManager.token)
                .post(okhttp3.RequestBody.create("application/json".toMediaType(), org.json.JSONObject(body).toString()))
            // Extra headers are set afterwards, so one named Authorization replaces the token
            // header.
            headers.forEach { (name, value) -> request.header(name, value) }
            // Runs synchronously and parses the body as a JSON object; use closes the response
            // afterwards.
            return okhttp3.OkHttpClient().newCall(request.build()).execute().use { org.json.JSONObject(it.body!!.string()) }
        }

    }
}
