/*
 * Runs the sign-in and sign-up paths of the app against the test server. Each test starts either
 * from freshProcess, the state of a first launch after install, or from a full SignedInPatient
 * setup. Screens are driven with AppScreen's semantics helpers, and codes and passwords are read
 * back from the server log through sms. Results are judged by the next started activity, toasts,
 * the AccountManager entry or the app database. The server log keeps growing across a test, so
 * awaitSms can wait for the n-th SMS of a kind before reading the last one.
 */
package ru.jalnezo.simedpatientcommon.start

import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simedpatientcommon.CustomPinActivity
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.Decode
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.authorization.accountManager.AccountUtils
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ForgotPasswordRequest
import ru.jalnezo.simedpatientcommon.core.constants.SettingType
import ru.jalnezo.simedpatientcommon.core.database.SettingsDBHelper
import ru.jalnezo.simedpatientcommon.core.entities.MobileSetting
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel
import ru.jalnezo.simedpatientcommon.testing.AppScreen.await
import ru.jalnezo.simedpatientcommon.testing.AppScreen.click
import ru.jalnezo.simedpatientcommon.testing.AppScreen.enterPin
import ru.jalnezo.simedpatientcommon.testing.AppScreen.input
import ru.jalnezo.simedpatientcommon.testing.AppScreen.tap
import ru.jalnezo.simedpatientcommon.testing.AppScreen.texts
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.freshProcess
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.newPhone
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.sms
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.serverLog

/** The start jobs (1-4, 6, 33) from StartActivity and PhoneLoginActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = SimedApplication::class)
class StartJobsTest {
    /**
     * Set at the start of every test, by freshProcess or by signedIn. The getters below read it,
     * so using them earlier throws an uninitialized-property error.
     */
    private lateinit var app: Application
    /**
     * Recomputed on every read from the app's XML resources.
     */
    private val medorgId get() = DataPathDefault.clinicIdLoadFromXml(app)
    private val mainActivity get() = (app as SimedApplication).mainActivityClass.name
    /**
     * Pairs the manager with the one account of the app's account type; single throws if there is
     * none or more than one.
     */
    private val accounts get() = AccountManager.get(app).run { this to getAccountsByType(app.getString(R.string.account_type)).single() }

    /**
     * Polls the shadow's started-activity queue inside onActivity and returns the first intent
     * found. Reading it takes that intent off the queue.
     */
    private fun <A : Activity> ActivityScenario<A>.awaitStarted(): Intent {
        var started: Intent? = null
        waitUntil("an activity started") { onActivity { started = shadowOf(it).nextStartedActivity }; started != null }
        return started!!
    }

    /**
     * Counting log lines lets a test wait for the n-th SMS of a kind. With count 2, the wait ends
     * only after a second "reset" SMS for the phone is logged, and sms then returns the code from
     * that last line.
     */
    private fun awaitSms(phone: String, kind: String, count: Int = 1): String {
        waitUntil("SMS $kind") { serverLog().count { " SMS $phone $kind " in it } >= count }
        return sms(phone, kind)
    }

    /**
     * SignedInPatient.before makes a fresh process itself, so app is read afterwards from
     * ApplicationProvider.
     */
    private fun signedIn() = SignedInPatient().apply { before() }.also { app = ApplicationProvider.getApplicationContext() }

    /** README's start command: the first start after install ends at sign-up, whose screen is printed. */
    @Test fun firstStartOpensSignUp() {
        app = freshProcess()
        // use closes the StartActivity scenario once the next activity's intent has been caught.
        val next = ActivityScenario.launch(StartActivity::class.java).use { it.awaitStarted() }
        assertEquals(PhoneLoginActivity::class.java.name, next.component!!.className)
        ActivityScenario.launch(PhoneLoginActivity::class.java).use {
            await("Получить код в СМС")
            // Prints every text of the sign-up screen to the test output.
            texts().forEach { println("screen: $it") }
        }
    }

    @Test fun job1_aSignedInPatientIsWelcomedAndTakenToTheMainScreen() {
        signedIn()
        // Sets the start time that before wrote back to 0, undoing the value that sends
        // StartActivity straight on, so this launch must show the welcome text first.
        app.getSharedPreferences(TokenModel.SharedPreferencesName, Context.MODE_PRIVATE).edit()
            .putLong(StartActivity.ARG_APP_START_TIME, 0).commit()
        ActivityScenario.launch(StartActivity::class.java).use {
            await("Добро пожаловать, Пётр")
            assertEquals(mainActivity, it.awaitStarted().component!!.className)
        }
    }

    @Test fun job2_aNewPhoneIsConfirmedBySmsAndSignsInWithThePasswordSentToIt() {
        app = freshProcess()
        // newPhone gives a random ten-digit number, so the server has not seen this phone before.
        val phone = newPhone()
        ActivityScenario.launch(PhoneLoginActivity::class.java).use {
            input(phone)
            click("Получить код в СМС")
            // The registration code is read from the log once it is sent and typed into the field
            // labelled "Введите код".
            input(awaitSms(phone, "register"), "Введите код")
            await("Введите пароль от Вашей учетной записи.")
            // The password also arrives by SMS and is read from the log after the code step.
            input(sms(phone, "password"))
            click("Дальше")
            await("Соглашаюсь на обработку")
        }
        // After sign-up, AccountManager holds exactly one account, named by the phone, with the
        // SMS password and an auth token.
        val (manager, account) = accounts
        assertEquals(phone, account.name)
        assertEquals(sms(phone, "password"), manager.getPassword(account))
        assertNotNull(manager.peekAuthToken(account, AccountUtils.AUTH_TOKEN_TYPE))
    }

    @Test fun job3_aPasswordChangedOnAnotherDeviceIsAskedForAndResetBySms() {
        val patient = signedIn()
        val phone = patient.phone
        val prefix = app.getString(R.string.phone_prefix_for_token)
        // The reset is done directly through the API to stand for a change made on another device.
        // The request is signed with MD5 of the phone plus the app's key, then confirmed with the
        // reset code, so the stored password stops working.
        runBlocking {
            val service = ApiClient.getService(app)
            service.resetPasswordRequest(ForgotPasswordRequest(medorgId, phone,
                Decode.MD5(phone + app.getString(R.string.keyForPhoneConfirmation))!!, prefix))
            service.resetPasswordConfirm(ConfirmForgotPasswordRequest(medorgId, phone, sms(phone, "reset"), prefix))
        }
        // StartActivity fails to sign in with the stored password, shows the toast and asks for
        // the password.
        ActivityScenario.launch(StartActivity::class.java).use {
            await("Введите пароль от Вашей учетной записи.")
            assertEquals("Не удалось войти в аккаунт", ShadowToast.getTextOfLatestToast())
            input(patient.password)
            click("Дальше")
            // The old password is refused too; the toast comes after a server round trip, so it is
            // waited for rather than asserted at once.
            waitUntil("login refused") { ShadowToast.getTextOfLatestToast() == "Ошибка. Неверный логин или пароль." }

            click("Сбросить пароль")
            click("ДА")
            // Counts follow the log. The API reset sent the first reset SMS, so the one from the
            // screen is the second. Password SMS were sent at sign-up and after the API reset, so
            // the third is awaited as text on the screen.
            input(awaitSms(phone, "reset", 2), "Введите код")
            await(awaitSms(phone, "password", 3))
            click("Дальше")
            assertEquals(mainActivity, it.awaitStarted().component!!.className)
        }
        val (manager, account) = accounts
        // The account now holds the latest password sent by SMS.
        assertEquals(sms(phone, "password"), manager.getPassword(account))
    }

    @Test fun job2_aPhonePastedWithItsCountryCodeIsTakenAsItsTenDigits() {
        app = freshProcess()
        val phone = newPhone()
        ActivityScenario.launch(PhoneLoginActivity::class.java).use {
            // Formats the number as "+7 (XXX) XXX-XX-XX": 9123456789 becomes "+7 (912) 345-67-89".
            // The register SMS must still be logged for the bare ten digits.
            input("+7 (${phone.take(3)}) ${phone.substring(3, 6)}-${phone.substring(6, 8)}-${phone.substring(8)}")
            click("Получить код в СМС")
            awaitSms(phone, "register")
        }
    }

    /** Native graphics: legacy graphics measures the styled link as one block, so the tap would miss it. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h1200dp")
    @Test fun job4_theOwnProfileIsSavedWithThePersonalDataConsentThenThePinIsCreated() {
        app = freshProcess()
        // Only the account exists, so the login screen opens at the profile form.
        val patient = SignedInPatient().apply { account(app) }
        val surname = "Согласнов"
        // The server log is read directly to see the consent request caused by tapping the link.
        val log = File("target/stub-server.log")
        ActivityScenario.launch(PhoneLoginActivity::class.java).use {
            await("Соглашаюсь на обработку")
            input(surname, "Фамилия"); input("Пётр", "Имя"); input("Иванович", "Отчество"); input("01021990", "Дата рождения")
            // The lines already logged are counted first, so only requests made after the tap are
            // searched.
            val seen = log.readLines().size
            // Touches the word inside the styled text instead of invoking the node's click, since
            // only that word is the link.
            tap("Соглашаюсь на обработку", "персональных данных")
            waitUntil("the consent asked for") { log.readLines().drop(seen).any { "/api/printForm/PersonalAgreement " in it } }
            await("Подпишите договор на оказание услуг")
            // The first confirmation closes the contract sheet and the second submits the form.
            // The wait between them makes sure the second click finds the form's button and not
            // the sheet's.
            click("Подтвердить")
            waitUntil("the consent sheet closed") { texts().none { "Подпишите договор" in it } }
            click("Подтвердить")
            var pin: Intent? = null
            // PIN creation is started for a result, so it appears in the for-result queue and not
            // in the plain started-activity queue.
            waitUntil("the PIN creation started") { it.onActivity { a -> pin = shadowOf(a).nextStartedActivityForResult?.intent }; pin != null }
            assertEquals(CustomPinActivity::class.java.name to 0, pin!!.component!!.className to pin!!.getIntExtra("type", -1))
            val pinActivity = Robolectric.buildActivity(CustomPinActivity::class.java, pin).setup().get()
            enterPin(pinActivity, "2580")
            assertEquals(false, pinActivity.isFinishing)
            enterPin(pinActivity, "2580")
            assertTrue(pinActivity.isFinishing)
            await("Ожидайте, обычно это занимает 2-5 минут")
        }
        // The stored main user keeps the typed fields, with 01021990 stored as 1990-02-01 and the
        // phone taken from the account.
        val me = ApplicationDataManager.getInstance(app).database.mainUser!!
        assertEquals(listOf(surname, "Пётр", "Иванович", "1990-02-01", patient.phone),
            listOf(me.Surname, me.Name, me.Patronymic, me.Birthdate, me.Phone))
    }

    @Test fun job6_theClinicAuthorizesTheNewPatientWhileThePageWaits() {
        app = freshProcess()
        // The account and profile exist but no authorization has been made, so the login screen
        // opens at the waiting page.
        val patient = SignedInPatient().apply { account(app); profile(app) }
        val db = ApplicationDataManager.getInstance(app).database
        ActivityScenario.launch(PhoneLoginActivity::class.java).use {
            await("Ожидайте, обычно это занимает 2-5 минут")
            // The row in the authentication table is awaited before the checker service intent is
            // read.
            waitUntil("request filed") { db.ReadAllAuthenticationData().isNotEmpty() }
            // Robolectric records the service start without running it, so the service is built
            // and started by hand from that same intent.
            val service = shadowOf(app).nextStartedService
            assertEquals(AuthorizationCheckerService::class.java.name, service.component!!.className)
            val checker = Robolectric.buildService(AuthorizationCheckerService::class.java, service).create().startCommand(0, 1)
            // The wait is raised to 30 s because authorization takes server round trips by the
            // checker.
            await("Добро пожаловать, Пётр", 30_000)
            checker.destroy()
            assertTrue(db.isRegisteredInClinic(medorgId, patient.user.PatientId))
            assertEquals(mainActivity, it.awaitStarted().component!!.className)
        }
    }

    @Test fun job33_clinicSettingsAreSyncedAndTheOpenScreenFollowsThem() {
        app = freshProcess()
        // A stored PhoneValidationMode of 2 makes the login screen first show the request-code
        // variant.
        SettingsDBHelper(app).writeSetting(MobileSetting(SettingType.PhoneValidationMode.name, "2"), medorgId, true)
        ActivityScenario.launch(PhoneLoginActivity::class.java).use {
            await("Запросить проверочный код")
            // Loading the server's settings replaces the stored value, and the open screen
            // switches to the SMS button without being relaunched.
            SettingsManager.loadSettingsAndSaveInDb(app)
            await("Получить код в СМС")
        }
        // These values come from the synced settings, not from anything written locally.
        assertEquals(2, SettingsManager.getIntOption(app, SettingType.DenyCancelReceptionRecordHourCount))
        assertTrue(SettingsManager.getBooleanOption(app, SettingType.UseDMSPolicies))
    }
}
