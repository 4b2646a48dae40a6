/*
 * Exercises the profile view models against the stub server, with no screens. Each test signs up a
 * fresh random phone through the real API, reading SMS codes from the server's log file. It then
 * authorizes patients by polling the clinic and stores them locally. Results the clinic gives
 * later as actions are settled in three steps: sleeping past the server's delay, running
 * ActionsService once, and polling with waitFor. waitFor drains the main looper on every try so
 * work posted to the main thread runs.
 */
package ru.jalnezo.simedpatientcommon.profile

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.Decode
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.CodeConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PatientAuthorizationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PhoneConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.constants.ActionStatus
import ru.jalnezo.simedpatientcommon.core.entities.ActionGUID
import ru.jalnezo.simedpatientcommon.core.entities.IdentityDocument
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.IdentityDocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.PersonalAgreementModel
import ru.jalnezo.simedpatientcommon.core.models.PhoneConfirmationModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.core.repository.InsuranceOrganizationsRepository
import ru.jalnezo.simedpatientcommon.profile.dms.DMSViewModel
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.serverLog

/** The profile's view models against the stub server (stubs/server/with-server.sh). */
@RunWith(RobolectricTestRunner::class)
@Config(application = SimedApplication::class)
class ProfileServerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val db get() = ApplicationDataManager.getInstance(app).database
    private val service get() = ApiClient.getService(app)
    /**
     * "9" plus nine random digits gives a new ten-digit number per instance, so each test signs up
     * its own account.
     */
    private val phone = "9" + (100000000..999999999).random()
    // The clinic refuses a person it already has under another phone: each test is someone else
    private val born = "19%02d-%02d-%02d".format((40..99).random(), (1..12).random(), (1..28).random())
    private val passport = IdentityDocument(21, "", "1234", "567890", "02.01.2010", "ОВД", "123456")

    /**
     * Tries 200 times with 50 ms sleeps, about 10 s plus the time the checks take, then throws an
     * AssertionError naming what was awaited.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(200) {
            // Idling first runs main-thread callbacks the condition may depend on.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    // with-server.sh logs each text the server sends: "<time> SMS <phone> <kind> <value>"
    private fun sms(kind: String): String {
        var line: String? = null
        waitFor("$kind SMS") {
            // Re-reads the whole log on each try and keeps the last matching line, so a code sent
            // again wins over an older one.
            line = File("target/stub-server.log").readLines().lastOrNull { " SMS $phone $kind " in it }
            line != null
        }
        // The code is the last space-separated word of the line.
        return line!!.substringAfterLast(' ')
    }

    // The clinic answers actions after --action-delay; ActionsService then hands them to their handlers.
    private fun settleActions(done: () -> Boolean) {
        // The sleep lets the clinic's delayed answer become ready before ActionsService polls
        // once.
        Thread.sleep(2100)
        ActionsService.getInstance().runOnce()
        waitFor("the action results", done)
    }

    /** An account with an authorized main patient and (with [kid]) an authorized child. */
    private fun signUp(kid: Boolean = false): List<UserDataModel> = runBlocking {
        // The confirmation guid is the MD5 of the phone followed by a key string resource; !!
        // fails the test if Decode returns null.
        val guid = Decode.MD5(phone + app.getString(R.string.keyForPhoneConfirmation))!!
        service.registerPhoneRequest(PhoneConfirmationRequest(1, phone, guid))
        service.registerPhoneConfirm(CodeConfirmationRequest(1, sms("register"), phone, "ldc"))
        val password = sms("password")
        // The username is the phone with "@ldc", matching the "ldc" sent with the code.
        val token = service.getTokenAsync(username = "$phone@ldc", password = password)
        ApplicationDataManager.getInstance(app).authManager.createAccount(phone, password, token.access_token)
        // The main patient is authorized first and made main user, because the child's
        // MainPatientCode is the main patient's barcode at clinic 1.
        val main = authorize(UserDataModel(0, phone, "Иван", "Петров", "Ильич", born, "M", true, true, null))
        db.setMainUser(main.PatientId)
        // The child's birth date keeps the main patient's month and day with year 2015: 19yy-MM-dd
        // becomes 2015-MM-dd.
        listOf(main) + if (kid) listOf(authorize(UserDataModel(0, phone, "Анна", "Петрова", "Ивановна",
            "2015" + born.drop(4), "W", true, false, 1).apply { MainPatientCode = db.getUserBarcode(1, main.PatientId) })) else emptyList()
    }

    /**
     * Adds the patient locally and polls checkAuthorization every 300 ms with no limit until the
     * clinic has processed it. check throws with the server's message on refusal. On success, the
     * barcode is stored for clinic 1.
     */
    private suspend fun authorize(user: UserDataModel): UserDataModel {
        val added = db.AddPatient(user)
        val guid = service.newAuthorization(PatientAuthorizationRequest(1, Patient = added)).ActionGUID
        while (true) {
            val answer = service.checkAuthorization(ActionGUID(guid))
            if (answer.Processed) {
                check(answer.Success) { answer.Message!! }
                db.AddPatientInClinic(added.PatientId, 1, answer.Clinic!!.Barcode, false)
                return added
            }
            Thread.sleep(300)
        }
    }

    @Test fun identityDocumentIsCheckedByTheClinicAndItsAnswerKept() {
        val main = signUp()[0]
        val model = IdentityDocumentViewModel(app)
        model.setCurrentUser(main.PatientId)
        var heard: ActionStatus? = null
        model.identityDocumentResultListener = { heard = it }
        // The status is Sent as soon as the document is handed over, before any clinic answer.
        model.setIdentityDocument(passport, "11223344595")
        assertEquals(ActionStatus.Sent, model.currentUserIdentityDocStatus.value)
        settleActions { heard != null }
        assertEquals(ActionStatus.Success, heard)
        assertEquals(ActionStatus.Success, db.getUserIdentityDocumentStatus(main.PatientId).first)

        heard = null
        // Serial "12" is sent to be refused; the error status and message must then reach the
        // model.
        model.setIdentityDocument(passport.copy(serial = "12"), "")
        settleActions { heard != null }
        assertEquals(ActionStatus.Error, model.currentUserIdentityDocStatus.value)
        assertEquals("Серия или номер документа указаны неверно", model.currentUserIdentityDocError.value)
    }

    @Test fun dmsPolicyIsSentConfirmedResyncedAndRefused() {
        val kid = signUp(kid = true)[1]
        val companies = InsuranceOrganizationsRepository.getInstance(app).also { it.fetch() }.companies
        waitFor("the insurers") { companies.value.isNotEmpty() }
        val dms = DMSViewModel(app)
        dms.sendDMS(kid, companies.value[0], "AB123456", "2026-01-01", "2099-12-31", null)
        waitFor("the sent policy") { dms.currentPolicy.value?.status == ActionStatus.Sent }
        settleActions { db.getDMSPolicies(kid.PatientId).single().status == ActionStatus.Success }
        val policy = db.getDMSPolicies(kid.PatientId).single()
        assertEquals(companies.value[0].name, policy.company.name)
        // deleteDMS removes only the local row; the refetch below brings the policy back with the
        // same id.
        assertTrue(dms.deleteDMS(kid.PatientId, policy.actionGuid))
        assertTrue(db.getDMSPolicies(kid.PatientId).isEmpty())
        // the clinic still has it: the list comes back from the server
        dms.getUserDMSPolicies(kid)
        waitFor("the synced list") { !dms.isLoadingPolicies.value && dms.dmsPolicies.value.size == 1 }
        assertEquals(policy.id, dms.dmsPolicies.value[0].id)

        // A policy numbered "12" with no dates gets a second row that the clinic answers with an
        // error.
        dms.sendDMS(kid, companies.value[0], "12", null, null, null)
        waitFor("the second policy") { db.getDMSPolicies(kid.PatientId).size == 2 }
        settleActions { db.getDMSPolicies(kid.PatientId).any { it.status == ActionStatus.Error } }
        assertEquals("Отклонено оператором. Номер полиса не найден у страховой компании",
            db.getDMSPolicies(kid.PatientId).first { it.status == ActionStatus.Error }.error)
    }

    @Test fun aChildsContractNamesTheParentAndIsSignedWithTheConfirmedCode() {
        val (main, kid) = signUp(kid = true)
        // Both documents are stored locally so the contract can name the parent and the child.
        db.setIdentityDocument(main.PatientId, passport, "")
        db.setIdentityDocument(kid.PatientId, IdentityDocument(3, "Свидетельство", "II-АБ", "123456", "01.06.2015", "ЗАГС", ""), "")
        SettingsManager.loadSettingsAndSaveInDb(app)
        // Waits until the clinic option MaxAgeForLegalPersonNeeded reads 18 from the loaded
        // settings.
        waitFor("the clinic options") { SettingsManager.getIntOption(app, 1, ru.jalnezo.simedpatientcommon.core.constants.SettingType.MaxAgeForLegalPersonNeeded) == 18 }
        // init, registerReceivers and setCurrentUser are called in this order before the contract
        // is requested.
        val users = UserDataViewModel(app).apply { init(); registerReceivers(); setCurrentUser(kid.PatientId) }
        users.requestContractForCurrentUser()
        waitFor("the contract") { users.currentUserContractText.value != null }
        assertTrue(users.currentUserContractText.value!!.content.contains("законный представитель: Петров Иван Ильич"))

        val confirm = PhoneConfirmationModel(app)
        // Counts sign-code requests in the server log, so the wait below can tell when this one
        // has been answered.
        val asked = { serverLog().count { "/SignDocumentSec HTTP" in it } }
        val before = asked()
        confirm.requestSignDocument()
        // Confirmed after the request's answer, as a user types the code: a later answer would overwrite the code
        waitFor("the code request answered") { asked() > before }
        val code = sms("sign")
        confirm.confirmSignDocument(code)
        waitFor("the confirmed code") { confirm.isSuccess.value }
        // Signs with the code the confirmation model holds after confirming, not with the raw SMS
        // value.
        users.signContractForCurrentUser(confirm.code.value!!)
        waitFor("the signing request") { users.currentUserContractStatus.value == ActionStatus.Sent }
        settleActions { users.currentUserContractStatus.value == ActionStatus.Success }
        // A successful signing leaves exactly one contract for the child.
        assertEquals(1, users.currentUserContracts.value!!.size)
    }

    @Test fun personalAgreementReadsTheLatinGenderOfTheNewProfileForm() {
        val model = PersonalAgreementModel(app)
        // Gender "M" must come out in the agreement text as "мужской".
        model.requestPersonalAgreement(UserDataModel(0, phone, "Иван", "Петров", "", "1980-02-03", "M", true, true, null))
        waitFor("the agreement") { model.text.value != null }
        assertTrue(model.text.value!!.content.contains("мужской"))
    }

    @Test fun accountIsDeletedOnlyWithItsSmsCode() {
        signUp()
        val confirm = PhoneConfirmationModel(app)
        confirm.requestDeleteProfile()
        val code = sms("delete")
        // A wrong code is picked so it differs from the real one: "1111" if the real code is
        // "0000", otherwise "0000".
        confirm.confirmDeleteProfile(if (code == "0000") "1111" else "0000")
        waitFor("the refusal") { confirm.codeError.value != null }
        assertEquals(app.getString(R.string.confirmation_code_error), confirm.codeError.value)
        confirm.confirmDeleteProfile(code)
        waitFor("the deletion") { confirm.isSuccess.value }
        // Once deleted, the account's token is refused by the server with 401.
        assertEquals(401, runBlocking { service.checkToken().code() })
    }
}
