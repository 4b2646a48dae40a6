/*
 * Runs one booking from start to end against the server. signUp registers and confirms a phone,
 * stores the token and saves a patient with the clinic's card, and returns an initialised
 * UserDataViewModel. The test then gives ReceptionRecordViewModel the first item of each server
 * list, as the pages would, until it reports ConfirmRecord. CreateReceptionRecordViewModel creates
 * and confirms the record, and the server must then show the cell as taken and list the record,
 * while a second booking of that cell must fail. Last, UserConsentViewModel makes an order; its
 * payment page is posted to, and the redirect goes to PaymentWebViewClient, which must call its
 * closing listener.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record

import android.app.Application
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.Decode
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.record.orderPayment.PaymentWebViewClient
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.CodeConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.FreeDaysAllMedicByWorkersForServicesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetWorkerCellsForServicesRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PatientAuthorizationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PhoneConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ReceptionRecordsRequest
import ru.jalnezo.simedpatientcommon.core.entities.ActionGUID
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.models.CreateReceptionRecordViewModel
import ru.jalnezo.simedpatientcommon.core.models.PaymentMethod
import ru.jalnezo.simedpatientcommon.core.models.UserConsentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.sms

// Booking through the app's view models and requests against the stub server (run it with
// stubs/server/with-server.sh): the booked cell is taken, the record is listed, an order pays on
// the server's page and ends where the payment screen closes.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BookingServerTest {
    /**
     * Property initialisers run in order, so api and db are built from this app. JUnit makes a new
     * instance for each test method, so every test gets its own app.
     */
    private val app = SignedInPatient.freshProcess()   // no singleton of an earlier test class in this sandbox
    private val api = ApiClient.getService(app)
    private val db = ApplicationDataManager.getInstance(app).database
    private val phone = "9003330011"


    /**
     * Polls the flow's current value every 100 ms, up to 100 times (about 10 s), and returns the
     * first value that done accepts. Otherwise it fails with the last value seen. fail already
     * throws, so the throw after it is never reached; it only lets the function end without a
     * value of type T.
     */
    private suspend fun <T> await(flow: StateFlow<T>, done: (T) -> Boolean): T {
        repeat(100) { if (done(flow.value)) return flow.value; delay(100) }
        fail("still ${flow.value}"); throw AssertionError()
    }

    // The state sign-up leaves: the token kept, the patient with the clinic's card as main user
    private suspend fun signUp(): UserDataViewModel {
        // The request is signed with an MD5 of the phone followed by an app string resource.
        // Joining them in the other order would give a different hash.
        val guid = Decode.MD5(phone + app.getString(R.string.keyForPhoneConfirmation))
        api.registerPhoneRequest(PhoneConfirmationRequest(1, phone, guid))
        // Confirmation uses the code sms gives for the "register" purpose. The token request below
        // uses the "password" code, with the login written as the phone plus "@ldc".
        api.registerPhoneConfirm(CodeConfirmationRequest(1, sms(phone, "register"), phone, "ldc"))
        ApplicationDataManager.getInstance(app).authManager
            .setToken(api.getTokenAsync(username = "$phone@ldc", password = sms(phone, "password")).access_token)
        val user = UserDataModel(0, phone, "Пётр", "Петров", "Петрович", "1990-01-02", "м", true, true, 0)
        // newAuthorization returns an ActionGUID. After a fixed 3.2 s wait, checkAuthorization is
        // called only once, and the !! on Clinic throws if no card is attached by then.
        val request = api.newAuthorization(PatientAuthorizationRequest(1, Patient = user))
        delay(3200)
        val barcode = api.checkAuthorization(ActionGUID(request.ActionGUID)).Clinic!!.Barcode
        // The patient, its clinic link with the barcode and the main-user mark are stored before
        // UserDataViewModel is created and initialised. That view model later supplies activeUser
        // and activeUserBarcode.
        db.AddPatient(user)
        db.AddPatientInClinic(user.PatientId, 1, barcode, true)
        db.setMainUser(user.PatientId)
        return UserDataViewModel(app).apply { init() }
    }

    @Test fun aBookedCellIsTakenListedAndItsOrderPaysToTheSuccessAddress() = runBlocking {
        val users = signUp()
        val record = ReceptionRecordViewModel(app)
        // Clinic id 1 is also passed as the first argument of every request below, so all lists
        // come from the same clinic.
        record.setMedorganizationId(1)
        // what the pages choose: the first kind, speciality, branch, worker, service and free cell
        record.setServiceKind(api.getServiceKinds(1)[0])
        // receptionKind and serviceKind are read back from the view model, so each list matches
        // what it holds. receptionKind is 1 unless the remote flag is set.
        val doctor = api.getSpecialities(1, 0, record.receptionKind, record.serviceKind)[0]
        record.setSelectedDoctor(doctor); record.setDoctorId(doctor.id)
        val branch = api.getBranchesForDoctor(1, doctor.id, record.receptionKind)[0]
        record.setSelectedBranch(branch); record.setBranchId(branch.id)
        val worker = api.getWorkersInClinic(1, branch.id, doctor.id, record.receptionKind)[0]
        record.setSelectedWorker(worker)
        val service = api.getServices(1, doctor.id, workId = worker.id, receptionKind = record.receptionKind,
            branchId = branch.id, serviceKind = record.serviceKind)[0]
        record.setSelectedServices(listOf(service))
        // Takes the first free day of the first worker's first working day. Any empty list here
        // throws and ends the test.
        val day = api.getFirstFreeDayForWorkerAndServices(FreeDaysAllMedicByWorkersForServicesRequest(1, branch.id,
            doctor.id, worker.id, record.receptionKind, listOf(service.id))).WorkerWorkingDaysList[0].WorkingDayList[0].FreeDay
        // A local function, so the schedule can be read again after booking. The request's start
        // and end are the same day, and the cells of every schedule of the first worker are
        // flattened into one list.
        suspend fun cells() = api.getWorkerCellsForServices(GetWorkerCellsForServicesRequest(1, branch.id, worker.id,
            doctor.id, record.receptionKind, listOf(service.id), day, day)).workers[0].schedule.flatMap { it.cells }
        val cell = cells().first { it.free }
        // The branch id is set again from the cell, so the record uses the branch of the time
        // actually chosen.
        record.setSelectedReceptionDate(day); record.setSelectedTimeList(listOf(cell)); record.setBranchId(cell.branch_id)
        assertEquals(RecordPage.ConfirmRecord, record.nextPage)

        // init takes the signed-in user and the filled-in record view model. Both create view
        // models below are built from this same pair.
        val create = CreateReceptionRecordViewModel(app).apply { init(users, record) }
        create.prepareReceptionBasket()
        // The basket's sum is awaited until it is non-null, then it must be below the service's
        // list price.
        assertTrue(await(create.sumDiscount) { it != null }!! < service.price)  // the card's discount
        create.createRecord()
        // idr is the record's id. It is checked against the listed record and is later the key of
        // the payment order.
        val idr = await(create.idr) { it != null }
        create.confirmRecord(PaymentMethod.PayNow)
        await(create.isConfirmed) { it }
        // The same cell is found again by time_start, and the server must now report it as not
        // free.
        assertFalse(cells().first { it.time_start == cell.time_start }.free)
        // single() also asserts that exactly one waiting record exists for this barcode and phone.
        val listed = api.getUserReceptionRecords(ReceptionRecordsRequest(1, 0, users.activeUserBarcode, phone)).waiting
        assertEquals(idr, listed.single().internetEntryId)

        // This reuses the same record view model, so the second booking asks for the same cell.
        // isLoading must be false before createRecord, so the refusal comes from the booking and
        // not from an unfinished basket.
        val again = CreateReceptionRecordViewModel(app).apply { init(users, record) }
        again.prepareReceptionBasket(); await(again.isLoading) { !it }
        again.createRecord()
        assertTrue(await(again.errorMessage) { it != null }!!.contains("занято"))

        val consent = UserConsentViewModel(app)
        // The order is made for the active user and idr. Once orderPayment is non-null, the
        // payment page address is read from paymentIntent's "payment_url" extra.
        consent.createInternetReceptionOrder(users.activeUser.value!!, idr!!)
        await(consent.orderPayment) { it != null }
        val page = consent.paymentIntent!!.getStringExtra("payment_url")!!
        // The form is posted directly instead of through a web view. Redirects are not followed,
        // so the 303 status and its Location header stay readable.
        val pay = (URL(page).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false
            outputStream.write("card=4111111111111111&expiry=12/39&cvc=123".toByteArray())
        }
        assertEquals(303, pay.responseCode)
        var closed = false
        // Location may be relative, so it is resolved against the page URL before it goes to
        // shouldOverrideUrlLoading. closed is checked right after the call, which means the client
        // must call close() before returning.
        PaymentWebViewClient(TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()))
            .apply { setClosingListener(object : PaymentWebViewClient.IWebViewClosingHandler { override fun close() { closed = true } }) }
            .shouldOverrideUrlLoading(WebView(app), URL(URL(page), pay.getHeaderField("Location")).toString())
        assertTrue(closed)
    }
}
