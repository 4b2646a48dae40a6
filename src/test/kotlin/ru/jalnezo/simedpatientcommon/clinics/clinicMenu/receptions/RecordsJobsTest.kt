/*
 * Runs the appointments and medical-record screens through the main activity's drawer, with the
 * signed-in test patient. Requested actions are finished by the stub server after a delay. Booking
 * goes straight to the server through SignedInPatient.call. The app learns that an action is done
 * when a silent push is handed to its messaging service. The last test uses the stub's hold
 * endpoint to delay one response until another has been served.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.time.LocalDate
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.jalnezo.ldc.MainActivity
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.notifications.service.FirebaseMessageService
import ru.jalnezo.simedpatientcommon.testing.AppScreen.await
import ru.jalnezo.simedpatientcommon.testing.AppScreen.click
import ru.jalnezo.simedpatientcommon.testing.AppScreen.nodes
import ru.jalnezo.simedpatientcommon.testing.AppScreen.texts
import ru.jalnezo.simedpatientcommon.testing.AppScreen.waitUntil
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.startApp
import ru.jalnezo.simedpatientcommon.testing.AppScreen.tapFirst
import ru.jalnezo.simedpatientcommon.testing.AppScreen.fromDrawer
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.call

/** My appointments (job 17) and the medical records (job 18), from the main screen's drawer. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h914dp")
class RecordsJobsTest {
    @get:Rule val patient = SignedInPatient()

    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** The clinic's silent push (objectType 101) that wakes the app's action check, after the server's --action-delay. */
    private fun actionsPush() {
        // Sleeps 2 s first so the server has finished the action by the time the check runs.
        Thread.sleep(2000)
        // The service is built and created through Robolectric, then handed a message whose data
        // is objectType 101, with no notification.
        Robolectric.buildService(FirebaseMessageService::class.java).create().get()
            .onMessageReceived(RemoteMessage(mapOf("objectType" to "101"), null))
    }

    /** Job 17, and job 22 for the cancel: the request is an action that the background check completes. */
    @Test fun job17_22_myRecordsListABookedVisitItsPageCancelsIt() {
        // Asks for the cells of worker 11 and doctor 1 from 3 to 13 days ahead.
        val days = call("api/Web/WorkerCells", mapOf("medorg_id" to 1, "worker_id" to 11, "doctor_id" to 1,
            "date_start" to LocalDate.now().plusDays(3).toString(), "date_end" to LocalDate.now().plusDays(13).toString()))
            .getJSONArray("workers").getJSONObject(0).getJSONArray("schedule")
        // Takes the last day that has any cells, then its last free cell. Either last throws when
        // nothing matches, failing the test before the app starts.
        val day = (0 until days.length()).map { days.getJSONObject(it) }.last { it.getJSONArray("cells").length() > 0 }
        val cell = day.getJSONArray("cells").let { c -> (0 until c.length()).map { c.getJSONObject(it) } }.last { it.getBoolean("free") }
        val guid = call("api/Web/createRecordMobile", mapOf("MEDORG_ID" to 1, "clientCardNumber" to patient.barcode,
            "WORK_ID" to 11, "DOCT_ID" to 1, "BRA_ID" to day.getInt("branch_id"), "Date" to day.getString("date"),
            "timeInterval" to cell.getString("time_start") + "-" + cell.getString("time_end"), "paymentType" to 1,
            "services" to JSONArray(listOf(JSONObject(mapOf("servId" to 101, "count" to 1)))))).getString("guid")
        // Confirming the record makes it appear in the patient's lists.
        call("api/Web/confirmRecordMobile", mapOf("medorgId" to 1, "recordGUID" to guid, "paymentType" to 1))
        // The clinic approves it after the action delay; opened while waiting, a cancel's reload finds it in
        // another list and the page keeps the old record (ReceptionRecordsViewModel.setCurrentRecord).
        Thread.sleep(2500)
        startApp().use { scenario ->
            fromDrawer("Мои записи")
            await("Мои посещения"); await("История")
            // Either label means the visit is listed, whether or not the clinic has approved it
            // yet.
            waitUntil("the visit listed") { texts().any { "Ожидание подтверждения" in it || "Предстоящие посещения" in it } }
            // Opens the record's page by the doctor's surname.
            tapFirst("Иванова")
            click("Отменить запись")
            waitUntil("the cancel sent") { ShadowToast.getTextOfLatestToast() == "Отправлен запрос на отмену записи" }
            await("В процессе отмены")
            actionsPush() // the list reloads on the handler's broadcast; the opened page keeps what it was given
            // Going back shows the list, which reloaded after the push, with the record now
            // cancelled.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            await("ОТМЕНЕНО")
        }
    }

    @Test fun job18_aVisitsReportIsRequestedAndOpensAsPdf() {
        startApp().use { scenario ->
            fromDrawer("Медкарта")
            await("Электронная медицинская карта")
            tapFirst("Иванова")
            await("Посещение от")
            // The request is an action: the page shows that an answer is expected until the push
            // completes it.
            click("Запросить выписку")
            await("Ожидается ответ")
            actionsPush()
            tapFirst("Заключение")
            await("Сохранить")
            var docs: DocumentViewModel? = null
            // The document model is read from the activity's view model store.
            scenario.onActivity { docs = ViewModelProvider(it)[DocumentViewModel::class.java] }
            // file stays null until the PDF has loaded.
            waitUntil("the PDF loaded") { docs!!.file.value != null }
            assertEquals("%PDF", docs!!.file.value!!.readBytes().copyOf(4).toString(Charsets.US_ASCII))
        }
    }

    /** Issue 19: the list is built when the visits come before their types (the server holds the types back). */
    @Test fun job18_theListIsBuiltWhenTheVisitsComeBeforeTheirTypes() {
        startApp().use {
            // Must be set before the card screen opens: the service-type reply is held until the
            // records reply has been served.
            call("stub/hold", mapOf("path" to "/api/Web/medicalCardServiceType", "until" to "/api/reception/UserRecords"))
            fromDrawer("Медкарта")
            await("Все записи")
            await("Иванова")
        }
    }
}
