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
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.jalnezo.simedpatientcommon.authorization.AuthorizationCheckerService
import ru.jalnezo.simedpatientcommon.clinics.authentication.ClinicAuthViewModel
import org.robolectric.annotation.Config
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
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient

/** Jobs 26, 28 and 30 from the main screen's drawer item "Профиль", against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class ProfileJobsTest {
    @get:Rule val patient = SignedInPatient()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val db get() = ApplicationDataManager.getInstance(app).database
    private val medorgId get() = DataPathDefault.clinicIdLoadFromXml(app)
    // The clinic refuses a person it already has under another phone: each family member is someone else
    private val born = "20%02d-%02d-%02d".format((10..20).random(), (1..12).random(), (1..28).random())

    private fun unlabelled() = nodes().map { it.second }.filter { SemanticsActions.OnClick in it.config &&
        SemanticsProperties.Text !in it.config && SemanticsActions.SetText !in it.config && it.boundsInRoot.width > 0 }

    private fun SemanticsNode.setText(value: String) { config[SemanticsActions.SetText].action!!(AnnotatedString(value)); var n = 0; waitUntil("typed") { n++ > 0 } }

    private fun SemanticsNode.press() { config[SemanticsActions.OnClick].action!!(); shadowOf(Looper.getMainLooper()).idle() }

    private fun openProfile(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        await("ЛДЦ на Ленина")
        unlabelled().minBy { it.boundsInRoot.left + it.boundsInRoot.top }.press()
        waitUntil("the drawer open") { "Close navigation menu" in texts() }
        click("Профиль")
        await("Мой профиль")
        await("Проверкин")
    }

    private fun started(scenario: ActivityScenario<MainActivity>): Intent {
        var next: Intent? = null
        waitUntil("an activity started") { scenario.onActivity { next = shadowOf(it).nextStartedActivity }; next != null }
        return next!!
    }

    /** A child added and sent for authorization as the family-member form's submit does it (MainScreenContent). */
    private fun addKid(scenario: ActivityScenario<MainActivity>): Int {
        var id = 0
        scenario.onActivity { id = ViewModelProvider(it)[UserDataViewModel::class.java]
            .addFamilyMember(UserDataModel(0, patient.phone, "Анна", "Проверкина", "Петровна", born, "W", true, false, 1))
            ViewModelProvider(it)[SelectUserViewModel::class.java].showUserAuthDialog(id) }
        var guid = { null as String? }
        scenario.onActivity { guid = { ViewModelProvider(it)[ClinicAuthViewModel::class.java].actionGUID.value } }
        waitUntil("authorization requested") { guid() != null }
        // The checker the app starts as a service (Robolectric runs none by itself), as SignedInPatient does
        val checker = Robolectric.buildService(AuthorizationCheckerService::class.java).create().startCommand(0, 1)
        waitUntil("the child authorized", 20_000) { db.isRegisteredInClinic(medorgId, id) }
        checker.destroy()
        return id
    }

    @Test fun job26_theAccountIsDeletedWithItsSmsCode(): Unit = openProfile().use { scenario ->
        click(app.getString(R.string.delete_profile))
        click("Да")
        waitUntil("the code sent") { File("target/stub-server.log").readLines().any { " SMS ${patient.phone} delete " in it } }
        input(SignedInPatient.sms(patient.phone, "delete"), "Введите код из смс")
        assertEquals(PhoneLoginActivity::class.java.name, started(scenario).component!!.className)
        assertNull(db.mainUser)
        assertEquals(401, runBlocking { ApiClient.getService(app).checkToken().code() })
    }

    @Test fun job28_theActivePatientIsChosenFromTheHeaderAvatar(): Unit = openProfile().use { scenario ->
        val kid = addKid(scenario)
        click("ПП")
        await("Выберите пациента")
        nodes().map { it.second }.last { SemanticsActions.OnClick in it.config &&   // the sheet's row, above the page's
            "Проверкина Анна" in (it.config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: "") }.press()
        waitUntil("the child active") { texts().any { it == "АП" } }
        scenario.onActivity { assertEquals(kid, ViewModelProvider(it)[UserDataViewModel::class.java].activeUser.value!!.PatientId) }
    }

    @Test fun job30_theIdentityDocumentIsEnteredAndConfirmedByTheClinic(): Unit = openProfile().use {
        click(app.getString(R.string.identity_doc_banner_btn_text))
        // The form's labels stand beside its fields: they are filled top to bottom (series, number, date, issuer; SNILS last)
        val fields = { nodes().map { it.second }.filter { SemanticsActions.SetText in it.config }.sortedBy { it.boundsInRoot.top } }
        await("Кем выдан")
        listOf("4510", "123456", "02012010", "ОВД района").forEachIndexed { i, value -> fields()[i].setText(value) }
        fields().last().setText("11223344595")
        click("Сохранить")
        waitUntil("the clinic's answer (the main screen asks every 30 s)", 45_000) { db.getUserIdentityDocumentStatus(patient.user.PatientId).first == ActionStatus.Success }
    }
}
