/*
 * Runs profile scenarios end to end. Each test starts the app for the signed-in patient, opens the
 * profile through the drawer and acts on rendered nodes. Results are checked in the database, the
 * account manager, started intents, the server log or the token check. Where a popup or dialog
 * cannot be driven under Robolectric, view models are called directly. The authorization checker
 * service is started by hand so the clinic's answers about family members get applied. The random
 * birth date gives each run's children a new identity at the clinic.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.accounts.AccountManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicAuthViewModel
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.jalnezo.ldc.MainActivity
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.constants.FamilyRole
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.SelectUserViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.testing.AppScreen.await
import ru.jalnezo.simedpatientcommon.testing.AppScreen.click
import ru.jalnezo.simedpatientcommon.testing.AppScreen.input
import ru.jalnezo.simedpatientcommon.testing.AppScreen.nodes
import ru.jalnezo.simedpatientcommon.testing.AppScreen.tap
import ru.jalnezo.simedpatientcommon.testing.AppScreen.texts
import ru.jalnezo.simedpatientcommon.testing.AppScreen.touchIcon
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient
import ru.jalnezo.simedpatientcommon.testing.AppScreen.press
import ru.jalnezo.simedpatientcommon.testing.AppScreen.enterIdentityDocument
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.serverLog

/** Jobs 25 to 30 from the main screen's drawer item "Профиль", against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class ProfileJobsTest {
    @get:Rule val patient = SignedInPatient()
    /**
     * Getters re-read the context each time rather than holding one from construction.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val db get() = ApplicationDataManager.getInstance(app).database
    /**
     * The clinic id comes from the app's configuration and is used to check a child's
     * registration.
     */
    private val medorgId get() = DataPathDefault.clinicIdLoadFromXml(app)
    // The clinic refuses a person it already has under another phone: each family member is someone else
    private val born = "20%02d-%02d-%02d".format((10..20).random(), (1..12).random(), (1..28).random())

    /**
     * Clickable nodes with no text and no text input, that is icon buttons; a width of 0 drops
     * nodes that are not laid out.
     */
    private fun unlabelled() = nodes().map { it.second }.filter { SemanticsActions.OnClick in it.config &&
        SemanticsProperties.Text !in it.config && SemanticsActions.SetText !in it.config && it.boundsInRoot.width > 0 }

    private fun openProfile(): ActivityScenario<MainActivity> = SignedInPatient.startApp().also {
        await("ЛДЦ на Ленина")
        // The menu button is taken as the icon nearest the top-left corner, by the smallest sum of
        // left and top.
        unlabelled().minBy { it.boundsInRoot.left + it.boundsInRoot.top }.press()
        waitUntil("the drawer open") { "Close navigation menu" in texts() }
        click("Профиль")
        await("Мой профиль")
        await("Проверкин")
    }

    /**
     * Polls the activity until it records a started activity and returns that intent.
     * nextStartedActivity consumes it, so a second call waits for the next one.
     */
    private fun started(scenario: ActivityScenario<MainActivity>): Intent {
        var next: Intent? = null
        waitUntil("an activity started") { scenario.onActivity { next = shadowOf(it).nextStartedActivity }; next != null }
        return next!!
    }

    /** A child added and sent for authorization as the family-member form's submit does it (MainScreenContent). */
    private fun addKid(scenario: ActivityScenario<MainActivity>): Int {
        var id = 0
        // The child gets the patient's phone, the random birth date and role 1. addFamilyMember
        // returns its local id, and the authorization dialog is opened for that id.
        scenario.onActivity { id = ViewModelProvider(it)[UserDataViewModel::class.java]
            .addFamilyMember(UserDataModel(0, patient.phone, "Анна", "Проверкина", "Петровна", born, "W", true, false, 1))
            ViewModelProvider(it)[SelectUserViewModel::class.java].showUserAuthDialog(id) }
        // Held as a lambda so each poll reads the view model's current value, which is reachable
        // only inside onActivity.
        var guid = { null as String? }
        scenario.onActivity { guid = { ViewModelProvider(it)[ClinicAuthViewModel::class.java].actionGUID.value } }
        waitUntil("authorization requested") { guid() != null }
        // The checker the app starts as a service (Robolectric runs none by itself), as SignedInPatient does
        val checker = Robolectric.buildService(AuthorizationCheckerService::class.java).create().startCommand(0, 1)
        // Waits up to 20 s for the local database to show the child registered at the clinic. Then
        // the checker is destroyed so it does not run on into other tests.
        waitUntil("the child authorized", 20_000) { db.isRegisteredInClinic(medorgId, id) }
        checker.destroy()
        return id
    }

    @Test fun job26_theAccountIsDeletedWithItsSmsCode(): Unit = openProfile().use {
        click(app.getString(R.string.delete_profile))
        click("Да")
        // The server logs each text as " SMS <phone> <kind> "; SignedInPatient.sms reads the code
        // from that line.
        waitUntil("the code sent") { serverLog().any { " SMS ${patient.phone} delete " in it } }
        input(SignedInPatient.sms(patient.phone, "delete"), "Введите код из смс")
        // Read from the application, as the main screen finishes once it opens the login screen. In two of many full
        // runs another activity (an implicit intent) was started first, so the login screen is looked for among them.
        waitUntil("the login screen started") { generateSequence { shadowOf(app).nextStartedActivity }
            .any { it.component?.className == PhoneLoginActivity::class.java.name } }
        // After deletion no main user is left locally and the old token is refused by the server
        // with 401.
        assertNull(db.mainUser)
        assertEquals(401, runBlocking { ApiClient.getService(app).checkToken().code() })
    }

    @Test fun job28_theActivePatientIsChosenFromTheHeaderAvatar(): Unit = openProfile().use { scenario ->
        val kid = addKid(scenario)
        // Opens the patient picker from the header avatar, which shows these letters.
        click("ПП")
        await("Выберите пациента")
        nodes().map { it.second }.last { SemanticsActions.OnClick in it.config &&   // the sheet's row, above the page's
            "Проверкина Анна" in (it.config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: "") }.press()
        // The avatar's letters change for the child, and the view model's active patient id must
        // then equal the id addKid returned.
        waitUntil("the child active") { texts().any { it == "АП" } }
        scenario.onActivity { assertEquals(kid, ViewModelProvider(it)[UserDataViewModel::class.java].activeUser.value!!.PatientId) }
    }

    @Test fun job30_theIdentityDocumentIsEnteredAndConfirmedByTheClinic(): Unit = openProfile().use {
        // The identity-document banner's button opens the form that enterIdentityDocument fills.
        click(app.getString(R.string.identity_doc_banner_btn_text))
        enterIdentityDocument()
        waitUntil("the clinic's answer (the main screen asks every 30 s)", 45_000) { db.getUserIdentityDocumentStatus(patient.user.PatientId).first == ActionStatus.Success }
    }

    @Test fun job25_theOverviewShowsMeAndMyFamilyLinksThePolicyAndLogoutWipesTheData(): Unit = openProfile().use { scenario ->
        addKid(scenario)
        // The phone is shown with the +7 prefix.
        await("+7${patient.phone}")
        await("Проверкина Анна Петровна")
        click(app.getString(R.string.user_privacy_policy_url_text))
        // The policy link must fire ACTION_VIEW with the address from the string resource.
        val policy = started(scenario)
        assertEquals(Intent.ACTION_VIEW to app.getString(R.string.bottomPrivatePolitic), policy.action to policy.dataString)
        // The icon labelled as the profile title leads to logout, confirmed with "ДА".
        touchIcon("Мой профиль")
        click("ДА")
        // Logout must open the login screen, empty the patients table and remove every account of
        // the app's type.
        assertEquals(PhoneLoginActivity::class.java.name, started(scenario).component!!.className)
        assertEquals(0, db.ReadPatients().size)
        assertEquals(0, AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).size)
    }

    // Native graphics: the legacy one measures the consent text's styled span as one block, so a tap on it misses
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun job27_aFamilyMemberIsAddedWithConsentAndAuthorizedByTheClinic(): Unit = openProfile().use { scenario ->
        val log = { serverLog() }
        touchIcon(app.getString(R.string.my_family))
        input("Проверкина", app.getString(R.string.last_name))
        input("Мария", app.getString(R.string.name))
        input("Петровна", app.getString(R.string.patronymic))
        // 31.02.2015 is not a real day, so this first date makes the consent tap below fail.
        input("31022015", app.getString(R.string.birthdate))
        tap("Соглашаюсь на обработку", "персональных")   // refused: the date is marked and no agreement is asked for
        // The random birth date, yyyy-MM-dd, is split and reversed into the ddMMyyyy digits the
        // field takes.
        input(born.split("-").reversed().joinToString(""), app.getString(R.string.birthdate))
        tap("Соглашаюсь на обработку", "персональных")
        await("Подпишите договор на оказание услуг")
        // Exactly one agreement request proves the refused attempt sent none.
        assertEquals(1, log().count { "/api/printForm/PersonalAgreement " in it })
        click("Подтвердить")   // the sheet's: the form's stays disabled until the consent is given
        waitUntil("the consent given") { texts().none { "Подпишите договор" in it } }
        click("Подтвердить")
        await("Запрос на авторизацию отправлен")
        // The checker the app starts as a service (Robolectric runs none by itself), as SignedInPatient does
        val checker = Robolectric.buildService(AuthorizationCheckerService::class.java).create().startCommand(0, 1)
        await("Процесс авторизации завершен.")
        checker.destroy()
        // Only an authorization POST logged after the last agreement request counts, which ties it
        // to this form.
        val asked = log().indexOfLast { "/api/printForm/PersonalAgreement " in it }
        assertTrue(log().drop(asked).any { "\"POST /api/registration/authorization HTTP/1.1\" 200" in it })
        await("Проверкина Мария Петровна")
        // The row's warning icon (no semantics of its own) is shown while the listed member is not authorized
        var users = { emptyList<UserDataModel>() }
        scenario.onActivity { users = { ViewModelProvider(it)[UserDataViewModel::class.java].users.value } }
        // The view model's list is read because the warning icon has no semantics to wait on.
        waitUntil("the member shown authorized") { users().single { it.Name == "Мария" }.IsAuthorized }
    }

    @Test fun job29_theMemberCardSetsTheRoleTakesTheDocumentAndRemovesTheMember(): Unit = openProfile().use { scenario ->
        addKid(scenario)
        lateinit var model: UserDataViewModel
        scenario.onActivity { model = ViewModelProvider(it)[UserDataViewModel::class.java] }
        // A second child is added straight through the view model; the final check needs him still
        // listed after the first child is removed.
        model.addFamilyMember(UserDataModel(0, patient.phone, "Иван", "Проверкин", "Петрович", "2012-03-04", "M", true, false, FamilyRole.Son.type))
        await("Проверкин Иван Петрович")
        // Opens the first child's card by its full-name row; single fails if that text is on more
        // than one clickable node.
        nodes().map { it.second }.single { SemanticsActions.OnClick in it.config &&
            "Проверкина Анна" in (it.config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: "") }.press()
        await("Дочь")
        // The role drop-down is a Material3 menu, whose Popup keeps Robolectric's looper busy: this is what its
        // item's onClick calls (onUserRoleChanged -> UserDataViewModel.setCurrentUserRole)
        model.setCurrentUserRole(FamilyRole.Sister)
        await("Сестра")
        touchIcon(app.getString(R.string.user_identity_doc))
        // Fills the document form with these four values in field order.
        enterIdentityDocument(listOf("II-АБ", "123456", "01022021", "ЗАГС района"))
        waitUntil("the document sent") { serverLog().any { "/api/ClientProfile/SendIdentityData " in it } }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back on the card, the document reads as series, number and "от" with the issue date in
        // dd.MM.yyyy.
        await("II-АБ 123456 от 01.02.2021")
        // The icon labelled with the new role removes the member once "ДА" confirms it.
        touchIcon("Сестра")
        click("ДА")
        waitUntil("the main user and the rest of the family shown") { texts().any { "Проверкин${patient.phone}" in it } &&
            texts().any { "Проверкин Иван Петрович" in it } && texts().none { "Проверкина Анна" in it } }
    }
}
