/*
 * Checks the processOfCancellation mark on a listed record across a cancel. The mark is off after
 * booking, on while the cancel action is open, and off again once the action completes. The test
 * books through its own call helper with the signed-in patient's token and lists records through
 * ReceptionRecordsViewModel. It cancels through ReceptionRecordManagementViewModel, which stores
 * the open action, then runs ActionsService by hand until no such action is left.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords

import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.models.ReceptionRecord
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService
import ru.jalnezo.simedpatientcommon.core.actions.models.PatientActionType
import ru.jalnezo.simedpatientcommon.core.models.ReceptionRecordManagementViewModel
import ru.jalnezo.simedpatientcommon.testing.AppScreen
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient

/**
 * My appointments (job 17): while the cancel request of a record is an open action, the listed record is
 * marked as being cancelled ("В процессе отмены" on its row and page); once the clinic has answered, it is not.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = SimedApplication::class)
class CancellationMarkTest {
    @get:Rule val patient = SignedInPatient()
    private val app = ApplicationProvider.getApplicationContext<SimedApplication>()
    /**
     * Lazy, so the database is fetched on first use inside the test rather than when the class is
     * built, which is before the rule runs.
     */
    private val db by lazy { ApplicationDataManager.getInstance(app).database }

    /**
     * Posts the JSON body with a bearer token read from the app's auth manager on every call. A
     * reply with no body throws at the not-null assertion.
     */
    private fun call(path: String, body: Map<String, Any>): JSONObject = OkHttpClient().newCall(
        Request.Builder().url(DataPathDefault.getServerUrl(app) + path)
            .header("Authorization", "Bearer " + ApplicationDataManager.getInstance(app).authManager.token)
            .post(JSONObject(body).toString().toRequestBody("application/json".toMediaType())).build()
    ).execute().use { JSONObject(it.body!!.string()) }

    /** Books and confirms worker 11's last free cell within 13 days (far from any cancel limit). */
    private fun book(): String {
        // Asks for the cells of worker 11 and doctor 1 from 1 to 13 days ahead.
        val days = call("api/Web/WorkerCells", mapOf("medorg_id" to 1, "worker_id" to 11, "doctor_id" to 1,
            "date_start" to LocalDate.now().plusDays(1).toString(), "date_end" to LocalDate.now().plusDays(13).toString()))
            .getJSONArray("workers").getJSONObject(0).getJSONArray("schedule")
        // Flattens the schedule into (day, cell) pairs of free cells in order, so free.last() is
        // the latest free slot and throws when there is none.
        val free = (0 until days.length()).map { days.getJSONObject(it) }.flatMap { day ->
            val cells = day.getJSONArray("cells")
            (0 until cells.length()).map { day to cells.getJSONObject(it) }.filter { it.second.getBoolean("free") }
        }
        val (day, cell) = free.last()
        val guid = call("api/Web/createRecordMobile", mapOf("MEDORG_ID" to 1, "clientCardNumber" to patient.barcode,
            "WORK_ID" to 11, "DOCT_ID" to 1, "BRA_ID" to day.getInt("branch_id"), "Date" to day.getString("date"),
            "timeInterval" to cell.getString("time_start") + "-" + cell.getString("time_end"), "paymentType" to 1,
            "services" to JSONArray(listOf(JSONObject(mapOf("servId" to 101, "count" to 1)))))).getString("guid")
        call("api/Web/confirmRecordMobile", mapOf("medorgId" to 1, "recordGUID" to guid, "paymentType" to 1))
        return guid
    }

    @Test fun aRecordWhoseCancelIsUnderwayIsMarkedUntilTheClinicAnswers() {
        val guid = book()
        val records = ReceptionRecordsViewModel(app)
        // Reloads the records and returns the one with the booked GUID from any of the three
        // lists. single fails when the record is missing or listed twice.
        fun listed(): ReceptionRecord {
            records.loadRecords(patient.user, 1, 0)
            AppScreen.waitUntil("records") { !records.isLoading.value && records.userRecords.value != null }
            val all = records.userRecords.value!!
            return (all.waiting + all.approved + all.history).single { it.internetEntryGUID == guid }
        }
        assertFalse(listed().processOfCancellation)
        val management = ReceptionRecordManagementViewModel(app).apply { setCurrentUser(patient.user); setCurrentReception(guid) }
        management.cancelCurrentReception()
        // Compared with true because the flag is nullable until the answer comes.
        AppScreen.waitUntil("cancel sent") { management.isCancelRequestSuccess.value == true }
        assertTrue(listed().processOfCancellation)
        Thread.sleep(2000)  // the server's --action-delay
        // Each round initialises the action service, runs one check, and waits 500 ms before
        // reading the database.
        AppScreen.waitUntil("cancelled") { ActionsService.init(app).runOnce(); Thread.sleep(500)
            db.getActiveActions(PatientActionType.cancel_record_request).isEmpty() }
        // The finished cancel leaves the record unmarked and in state 3.
        listed().let { assertFalse(it.processOfCancellation); assertEquals(3, it.internetRecordState) }
    }
}
