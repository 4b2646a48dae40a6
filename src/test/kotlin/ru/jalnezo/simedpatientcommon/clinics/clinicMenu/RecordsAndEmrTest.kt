/*
 * Tests the appointments and medical-record view models end to end against the stub server, with a
 * patient newly registered over HTTP for each test. patient() walks the server's sign-up chain:
 * phone confirmation, SMS code, password token and card request. It then writes the same patient
 * into the app database as the main user and creates the account, so the view models act for it.
 * Changes the app learns through actions are finished by completeActions. Every wait goes through
 * await, which polls a nullable getter.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRViewModel
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsViewModel
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import java.security.MessageDigest
import java.time.LocalDate
import kotlin.random.Random
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.sms

/** My appointments (job 17) and medical records (job 18) against the stub server (stubs/server). */
@RunWith(RobolectricTestRunner::class)
@Config(application = SimedApplication::class)
class RecordsAndEmrTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The app's shared database, reached through the ApplicationDataManager singleton.
     */
    private val db = ApplicationDataManager.getInstance(app).database
    /**
     * A plain client that talks to the server outside the app's own networking.
     */
    private val http = OkHttpClient()

    /**
     * Posts body as JSON to the server URL plus path and parses the reply as a JSON object. The
     * bearer header is added only when a token is given, and a reply with no body throws at the
     * not-null assertion.
     */
    private fun call(path: String, body: JSONObject, token: String? = null): JSONObject {
        val request = Request.Builder().url(DataPathDefault.getServerUrl(app) + path)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
        token?.let { request.header("Authorization", "Bearer $it") }
        return http.newCall(request.build()).execute().use { JSONObject(it.body!!.string()) }
    }


    /**
     * Calls get up to 300 times, 100 ms apart, which is about 30 s, and returns the first non-null
     * result. The return inside repeat's lambda leaves await itself, and a getter that throws ends
     * the wait at once.
     */
    private fun <T> await(what: String, get: () -> T?): T {
        repeat(300) { get()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("timed out: $what")
    }

    /** A new account with a card at clinic 1 (issued auth-delay seconds later), signed in as the app's main user. */
    private fun patient(): Pair<UserDataModel, String> {
        // A random ten-digit number starting with 9, so repeated runs sign up different accounts.
        val phone = "9" + (1..9).joinToString("") { Random.nextInt(10).toString() }
        // The guid is the lowercase hex MD5 of the phone joined with a fixed suffix, two hex
        // digits per byte.
        val guid = MessageDigest.getInstance("MD5").digest((phone + "ldc-phone-confirmation").toByteArray())
            .joinToString("") { "%02x".format(it) }
        call("api/Mobile/PhoneConfirmationSec", JSONObject(mapOf("phone" to phone, "guid" to guid, "medorgId" to 1)))
        // sms reads the code the stub sent to the phone for the given purpose. The register code
        // confirms the phone, and the password message gives the password for the token request.
        call("api/Mobile/CodeConfirmation", JSONObject(mapOf("phone" to phone, "code" to sms(phone, "register"), "medorgId" to 1)))
        val password = sms(phone, "password")
        // The token endpoint takes a form, not JSON, and the username is the phone followed by
        // "@ldc".
        val form = FormBody.Builder().add("grant_type", "password").add("username", "$phone@ldc").add("password", password).build()
        val token = http.newCall(Request.Builder().url(DataPathDefault.getServerUrl(app) + "token").post(form).build())
            .execute().use { JSONObject(it.body!!.string()).getString("access_token") }
        val person = mapOf("Surname" to "Тестова", "Name" to "Анна", "Patronymic" to phone, "Birthdate" to "1990-05-01", "Gender" to "ж", "Phone" to phone)
        val request = call("api/registration/authorization", JSONObject(mapOf("ClinicId" to 1, "Patient" to JSONObject(person))))
        // The card request answers with an action GUID, and CheckAuthorization is polled until the
        // clinic's barcode is filled. An empty barcode maps to null, which keeps await waiting.
        val barcode = await("card") {
            call("api/registration/CheckAuthorization", JSONObject(mapOf("GUID" to request.getString("ActionGUID"))))
                .getJSONObject("Clinic").getString("Barcode").ifEmpty { null }
        }
        // The PatientId of the returned model links the clinic card and the main-user flag below.
        val user = db.AddPatient(UserDataModel(0, phone, "Анна", "Тестова", phone, "1990-05-01", "ж", true, true, 0))
        db.AddPatientInClinic(user.PatientId, 1, barcode, true)
        db.setMainUser(user.PatientId)
        // The token is stored with the account so the app's own requests run as this patient.
        ApplicationDataManager.getInstance(app).authManager.createAccount(phone, password, token)
        return user to token
    }

    /** Runs the app's action check once and waits until no action of the type is left in the database. */
    private fun completeActions(type: PatientActionType) {
        // Waits out the server's action delay before the first check.
        Thread.sleep(2000) // the server's --action-delay
        await("$type done") {
            // Each miss runs one action check and pauses 900 ms. The null result keeps await
            // looping, so this gives up after 300 tries.
            if (db.getActiveActions(type).isEmpty()) true else null.also { ActionsService.getInstance().runOnce(); Thread.sleep(900) }
        }
    }

    @Test fun bookedRecordIsListedAndCancelledByAnActionAVisitTakesAReview() {
        val (user, token) = patient()
        val barcode = db.getUserBarcode(1, user.PatientId)
        // Fetches the cells of worker 11 and doctor 1 from 7 to 13 days ahead. The first free cell
        // of the last returned day is booked.
        val days = call("api/Web/WorkerCells", JSONObject(mapOf("medorg_id" to 1, "worker_id" to 11, "doctor_id" to 1,
            "date_start" to LocalDate.now().plusDays(7).toString(), "date_end" to LocalDate.now().plusDays(13).toString())), token)
            .getJSONArray("workers").getJSONObject(0).getJSONArray("schedule")
        val day = days.getJSONObject(days.length() - 1)
        val cell = (0 until day.getJSONArray("cells").length()).map { day.getJSONArray("cells").getJSONObject(it) }.first { it.getBoolean("free") }
        // timeInterval is built as "start-end" from the cell. The record is for service 101 with
        // payment type 1, and the returned guid identifies it for the rest of the test.
        val booked = call("api/Web/createRecordMobile", JSONObject(mapOf("MEDORG_ID" to 1, "clientCardNumber" to barcode,
            "WORK_ID" to 11, "DOCT_ID" to 1, "BRA_ID" to day.getInt("branch_id"), "Date" to day.getString("date"),
            "timeInterval" to cell.getString("time_start") + "-" + cell.getString("time_end"), "paymentType" to 1,
            "services" to JSONArray(listOf(JSONObject(mapOf("servId" to 101, "count" to 1)))))), token).getString("guid")
        call("api/Web/confirmRecordMobile", JSONObject(mapOf("medorgId" to 1, "recordGUID" to booked, "paymentType" to 1)), token)

        val records = ReceptionRecordsViewModel(app)
        // Loads the records for clinic 1 and waits until loading is over and a value exists.
        // takeIf gives null while loading, so await keeps waiting.
        fun load() {
            records.loadRecords(user, 1, 0)
            await("records") { records.userRecords.value.takeIf { !records.isLoading.value } }
        }
        load()
        val listed = records.userRecords.value!!
        // A newly booked record may still be waiting or already approved, so both lists are
        // searched.
        assertTrue((listed.waiting + listed.approved).any { it.internetEntryGUID == booked })
        // The new patient already has a past visit in history; it is used below for the refused
        // cancel and the review.
        val visit = listed.history.first()

        val management = ReceptionRecordManagementViewModel(app)
        management.setCurrentUser(user)
        management.setCurrentReception(booked)
        management.cancelCurrentReception()
        // isCancelRequestSuccess stays null until the answer, so await returns on either true or
        // false, and the assertion needs true.
        assertTrue(await("cancel sent") { management.isCancelRequestSuccess.value })
        // The cancel is stored as exactly one open action, keyed by the record GUID.
        assertEquals(booked, db.getActiveActions(PatientActionType.cancel_record_request).single().objectID)
        completeActions(PatientActionType.cancel_record_request)
        load()
        // Once the action completes, the record is in history with state 3.
        assertEquals(3, records.userRecords.value!!.history.single { it.internetEntryGUID == booked }.internetRecordState)

        // a visit that took place can't be cancelled, and takes a review
        management.setCurrentReception(visit.internetEntryGUID)
        management.cancelCurrentReception()
        // Same wait as above, but for the past visit the answer is false.
        assertFalse(await("cancel refused") { management.isCancelRequestSuccess.value })
        var sent: Boolean? = null
        // sendReview reports through two callbacks. sent stays null until one of them runs, which
        // is what await polls.
        management.sendReview(4, "Спасибо", { sent = true }, { sent = false })
        assertTrue(await("review") { sent })
        load()
        assertEquals(4, records.userRecords.value!!.history.single { it.internetEntryGUID == visit.internetEntryGUID }.review.rating)
    }

    @Test fun reportOfAVisitIsRequestedAsAnActionAndOpensAsPdf() {
        val (user, _) = patient()
        val emr = EMRViewModel(app)
        emr.loadEMRData(user)
        // At first the visit has no medical data and is not loading.
        val visit = await("emr records") { emr.emrRecords.value }.first()
        assertTrue(visit.medicalData.isEmpty() && !visit.isMedicalDataLoading)

        // The activity is built but not set up.
        emr.loadEMRDocs(Robolectric.buildActivity(ComponentActivity::class.java).get(), user, visit.internetEntryGUID)
        // takeIf turns false into null, so await waits until the database marks this visit's data
        // as loading.
        await("request registered") { db.isReceptionMedicalDataLoading(visit.internetEntryGUID).takeIf { it } }
        completeActions(PatientActionType.get_medical_data_request)
        emr.loadEMRData(user)
        // After the action, the reloaded visit must hold exactly one document. singleOrNull keeps
        // waiting on zero or several.
        val doc = await("report") { emr.emrRecords.value?.first { it.internetEntryGUID == visit.internetEntryGUID }?.medicalData?.singleOrNull() }

        val documents = DocumentViewModel(app)
        documents.openDocument(doc, user.PatientId)
        // An error from the document model is thrown out of the getter, so the wait ends at once
        // with that message instead of timing out.
        val file = await("pdf") { documents.file.value ?: documents.error.value?.let { throw AssertionError(it) } }
        // A PDF file starts with the four ASCII bytes "%PDF".
        assertEquals("%PDF", file.readBytes().copyOf(4).toString(Charsets.US_ASCII))
    }
}
