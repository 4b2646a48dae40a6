/*
 * Runs two profile jobs on the signed-in app: signing the service contract with an SMS code, and
 * adding DMS policies, one accepted and one refused. Both start from the patient's own card in the
 * profile, reached through the drawer, and both wait out the clinic's answers, which arrive
 * through the main screen's periodic action check, with long timeouts. Success is judged three
 * ways: on screen through the semantics helpers, in the stub server's access log, and with a
 * direct API or database read. The DMS test also stops endless frame loops for its whole run so
 * popup menus can settle.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.repository.InsuranceOrganizationsRepository
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.GetClientCardInfoRequest
import ru.jalnezo.simedpatientcommon.testing.AppScreen.await
import ru.jalnezo.simedpatientcommon.testing.AppScreen.click
import ru.jalnezo.simedpatientcommon.testing.AppScreen.endlessFramesStopped
import ru.jalnezo.simedpatientcommon.testing.AppScreen.enterIdentityDocument
import ru.jalnezo.simedpatientcommon.testing.AppScreen.fromDrawer
import ru.jalnezo.simedpatientcommon.testing.AppScreen.input
import ru.jalnezo.simedpatientcommon.testing.AppScreen.nodes
import ru.jalnezo.simedpatientcommon.testing.AppScreen.tapFirst
import ru.jalnezo.simedpatientcommon.testing.AppScreen.texts
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.startApp
import ru.jalnezo.simedpatientcommon.testing.AppScreen.press
import ru.jalnezo.simedpatientcommon.testing.AppScreen.setText
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.serverLog

/** Jobs 31 (the service contract signed and viewed) and 32 (DMS policies), from the own member card. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class ContractAndDmsJobsTest {
    @get:Rule val patient = SignedInPatient()

    /**
     * Getters fetch the application context and database on each access rather than at
     * construction.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val db get() = ApplicationDataManager.getInstance(app).database


    private fun openOwnCard() {
        fromDrawer("Профиль")
        await("Мой профиль")
        // The own card is opened from the profile overview by tapping the first node showing the
        // patient's surname.
        tapFirst(patient.user.Surname)
        // The card is ready once its identity-document section shows.
        await("Документ, удостоверяющий личность")
    }

    @Test fun job31_theContractIsSignedWithTheSmsCodeAndShown(): Unit = startApp().use {
        openOwnCard()
        click("Подписать договор")
        // The contract needs the identity document first: the app asks for it and opens its form
        click("Ввести документ, удостоверяющий личность")
        // Fills in and sends the identity document through the shared helper.
        enterIdentityDocument()
        // Once the clinic accepts the document (the main screen asks every 30 s) the app goes back to the profile, and
        // shows its overview (ProfileNavigation navigates to its start "profile" whenever the section comes back): the
        // own card, opened again, shows the contract's sheet the app opened for it
        await("Моя семья", 45_000)
        // The card is opened again from the overview to reach the contract sheet.
        tapFirst(patient.user.Surname)
        await("Прочитайте до конца")
        // Signing waits until the contract print form has been requested from the server.
        waitUntil("the contract loaded") { serverLog().any { "/api/printForm/PersonContract" in it } }
        patient.signWithSmsCode()
        // The log line must show the sign request answered with status 200, not merely sent.
        waitUntil("signed on the server") { serverLog().any { "POST /api/ClientProfile/SignPersonDogovor " in it && "\" 200 " in it } }
        await("Договор подписан", 45_000)
        // The server itself must now report the contract signed for this card.
        assertTrue(runBlocking { ApiClient.getService(app).getClientCardInfo(GetClientCardInfoRequest(
            DataPathDefault.clinicIdLoadFromXml(app), patient.barcode, patient.phone)) }.contractSigned)
        click("Показать договор")
        // Opening the contract shows its save action.
        await("Сохранить")
    }

    /** The icon button that follows the text `label` (the card's nodes are laid out unplaced here: 0x0 bounds). */
    private fun buttonAfter(label: String): SemanticsNode {
        // Reads unmerged nodes in tree order and returns the first clickable after the node whose
        // text equals label; if no node matches, indexOfFirst gives -1 and the search starts from
        // the first node.
        val next = { nodes(merged = false).map { it.second }.let { all ->
            all.drop(all.indexOfFirst { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == label } + 1)
                .first { SemanticsActions.OnClick in it.config } } }
        // The wait holds until the clickable found has no text of its own, so a text button
        // between the label and its icon is not taken.
        waitUntil("a button after \"$label\"") { SemanticsProperties.Text !in next().config }
        // Looked up afresh, since the tree may have changed during the wait.
        return next()
    }

    /** The DMS form: the insurer chosen, then the number and the dates typed, and saved. */
    private fun sendPolicy(insurer: String, number: String, from: String, to: String) {
        // The menu opens only once the insurers are loaded (the form asks for them each time it opens)
        val insurers = InsuranceOrganizationsRepository.getInstance(app)
        var frames = 0
        // frames increments only once the insurers are loaded and listed, so the wait passes on
        // the third such poll, letting the form settle on the loaded list first.
        waitUntil("the insurers loaded") { !insurers.isLoading.value && insurers.companies.value.isNotEmpty() && frames++ > 1 }
        // single throws unless exactly one clickable shows the insurer prompt.
        val menu = nodes().map { it.second }.single { SemanticsActions.OnClick in it.config &&
            "Выберите страховую компанию" in (it.config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: "") }
        // The menu is opened by invoking its click action directly.
        menu.config[SemanticsActions.OnClick].action!!()
        // Re-queried on each call, since the menu item appears and disappears.
        val item = { nodes().map { it.second }.singleOrNull { SemanticsActions.OnClick in it.config &&
            it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == insurer } }
        waitUntil("the insurers listed", 5_000) { item() != null }
        item()!!.config[SemanticsActions.OnClick].action!!()
        // The choice took effect when the menu item is gone and the insurer name shows in the
        // form.
        waitUntil("the insurer chosen") { item() == null && texts().any { insurer in it } }
        input(number, "Цифры и буквы")
        // The last two editable fields are the start and end dates, in that order.
        val dates = { nodes().map { it.second }.filter { SemanticsActions.SetText in it.config }.takeLast(2) }
        // Dates are entered as bare digits, ddMMyyyy.
        dates()[0].setText(from)
        dates()[1].setText(to)
        click("Сохранить")
    }

    // The insurer menu's item calls the form's own onSelect (DMSEdit's remembered state, out of a test's reach): the
    // menu is opened and its item tapped, with the Popup's endless frame loop stopped
    @Test fun job32_aDmsPolicyIsAddedViewedAndARefusedOneDeleted(): Unit = endlessFramesStopped().use { startApp().use { scenario ->
        openOwnCard()
        // Before any policy the card shows the no-DMS text.
        await(app.getString(R.string.user_no_dms))
        // The add button is the icon right after the "Полис ДМС" label.
        buttonAfter("Полис ДМС").press()
        await("Добавление полиса ДМС")
        click("Сохранить")
        // Saving the empty form must be refused with a validation toast.
        waitUntil("the empty form refused") { ShadowToast.getTextOfLatestToast() == "Проверьте корректность введенных данных" }
        sendPolicy("АО «СОГАЗ»", "770011223344", "01012026", "31122030")
        // After sending, the form waits for the clinic's answer.
        await("Ожидайте ответ")
        // The clinic's answer comes with the main screen's action check (every 30 s); the accepted policy closes the form
        await("Номер: 770011223344", 45_000)
        // The send request must have been answered with status 200.
        assertTrue(serverLog().any { "POST /api/ClientProfile/SendDMSPolicy " in it && "\" 200 " in it })
        // The end date entered as 31122030 is shown as 31.12.2030.
        await("Срок действия: 31.12.2030")
        tapFirst("Номер: 770011223344")
        await("Страховая компания")
        // The policy view must show both the insurer and the number.
        waitUntil("the policy shown") { texts().containsAll(listOf("АО «СОГАЗ»", "770011223344")) }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        await("Номер: 770011223344")
        buttonAfter("Полис ДМС").press()
        await("Добавление полиса ДМС")
        sendPolicy("СПАО «Ингосстрах»", "12345", "01012026", "31122030")
        // The second number is refused by the clinic, and the refusal is shown on the card.
        await("Номер полиса не найден у страховой компании", 45_000)
        // The delete icon is found by its content description, not by text.
        nodes().map { it.second }.single { SemanticsActions.OnClick in it.config &&
            it.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString() == "Удалить" }.press()
        click("ДА")
        await("Номер: 770011223344")
        // (the card's texts merge into one node: its own texts are looked at)
        waitUntil("the refused policy gone") { nodes(merged = false).none { it.second.config.getOrNull(SemanticsProperties.Text)?.joinToString() == "Номер: 12345" } }
        // Locally only the accepted policy's number may remain.
        assertEquals(listOf("770011223344"), db.getDMSPolicies(patient.user.PatientId).map { it.number })
    } }
}
