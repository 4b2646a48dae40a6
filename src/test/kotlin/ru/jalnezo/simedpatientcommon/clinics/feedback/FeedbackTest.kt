/*
 * Drives the feedback view models directly against the server. patient() signs up a random new
 * phone, waits for its clinic card, and stores it as the main user. One test creates two problems,
 * checks their order, sends a photo and reads it back, then follows read marks after the clinic
 * answers; the other checks refusals. Each call's result is read by awaiting the view model's
 * flow, so every step waits for the state the previous one left.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.Decode
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem.AddProblemStatus
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem.AddProblemViewModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.list.ProblemsListViewModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages.ProblemDialogViewModel
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageSource
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.api.ApiClient
import ru.jalnezo.simedpatientcommon.core.api.requests.CodeConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PatientAuthorizationRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.PhoneConfirmationRequest
import ru.jalnezo.simedpatientcommon.core.entities.ActionGUID
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper
import ru.jalnezo.simedpatientcommon.testing.SignedInPatient.Companion.sms

/** Feedback view models against the stub server (run with stubs/server/with-server.sh). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FeedbackTest {
    /**
     * The test Application, shared by ApiClient, ApplicationDataManager and every view model
     * below.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * first suspends until a value passes check. withTimeout makes it throw a
     * TimeoutCancellationException after 15 s instead.
     */
    private suspend fun <T> Flow<T>.await(check: (T) -> Boolean) = withTimeout(15000) { first(check) }

    /** Registers a phone, gets a card for it and stores it as the app's main user; returns the user. */
    private fun patient(): UserDataModel = runBlocking {
        val service = ApiClient.getService(app)
        val medorgId = DataPathDefault.clinicIdLoadFromXml(app)
        // A 9 followed by nine random digits gives a new ten-digit phone for each call. Runs
        // therefore rarely reuse an already registered phone.
        val phone = "9" + (100000000..999999999).random()
        service.registerPhoneRequest(PhoneConfirmationRequest(medorgId, phone,
            Decode.MD5(phone + app.getString(R.string.keyForPhoneConfirmation))))
        service.registerPhoneConfirm(CodeConfirmationRequest(medorgId, sms(phone, "register"), phone, ""))
        val token = service.getTokenAsync(username = phone, password = sms(phone, "password")).access_token
        val data = ApplicationDataManager.getInstance(app)
        // The token is kept through createAccount, with the phone as the account name.
        data.authManager.createAccount(phone, "", token)
        val user = UserDataModel(0, phone, "Пётр", "Обращенцев$phone", "", "1990-01-01", "м", true, true, null)
        val guid = service.newAuthorization(PatientAuthorizationRequest(medorgId, Patient = user)).ActionGUID
        var barcode: String? = null
        // Checks every 300 ms until the authorization is Processed and carries a clinic barcode.
        while (barcode == null) {
            delay(300)
            barcode = service.checkAuthorization(ActionGUID(guid)).takeIf { it.Processed }?.Clinic?.Barcode
        }
        data.database.AddPatient(user)
        data.database.setMainUser(user.PatientId)
        data.database.AddPatientInClinic(user.PatientId, medorgId, barcode, true)
        user
    }

    @Test fun problemIsCreatedListedNewestFirstAndItsChatCarriesPhotosAndReadMarks() = runBlocking {
        val user = patient()
        val add = AddProblemViewModel(app)
        add.loadFeedbackCategories()
        // Index 1, so the server must return at least two categories.
        val category = add.categories.await { it != null }!![1]

        // A title made of one space is checked right after the call, with no await. The status is
        // still Idle, so nothing was started.
        add.createProblem(user.PatientId, category, " ", "без темы")
        assertEquals(AddProblemStatus.Idle, add.status.value)
        // An empty description, which the list check below shows produces no message.
        add.createProblem(user.PatientId, category, "Первое", "")
        add.status.await { it == AddProblemStatus.Success }
        val first = add.problemId.value!!
        val list = ProblemsListViewModel(app)
        list.loadProblems(user.PatientId)
        // No description: no message is sent.
        assertEquals(0, list.problems.await { it.size == 1 }[0].messagesCount)

        // reset clears the earlier Success, so the next await cannot be met by the old status. The
        // pause makes the second problem more than a second newer than the first.
        add.reset()
        delay(1100)
        add.createProblem(user.PatientId, category, "Второе", "Описание")
        add.status.await { it == AddProblemStatus.Success }
        val second = add.problemId.value!!
        list.loadProblems(user.PatientId)
        val problems = list.problems.await { it.size == 2 }
        // The list is newest first: the second problem's id comes before the first's.
        assertEquals(listOf(second, first), problems.map { it.problemId })
        assertEquals(category.id, problems[0].categoryId)

        val chat = ProblemDialogViewModel(app)
        chat.loadProblem(user.PatientId, second)
        assertEquals(listOf("Описание"), chat.problemMessages.await { it.isNotEmpty() }.map { it.message })
        // A 3×2 bitmap, so the reloaded image can be recognised by its width of 3.
        val photo = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)
        chat.sendMessage(user.PatientId, ImageHelper.ImageToBase64(photo), MessageContentType.Image)
        val sent = chat.problemMessages.await { it.size == 2 }.last()
        assertEquals(MessageContentType.Image, sent.contentType)
        // getImage on the view model that sent the photo must give a non-null result.
        assertNotNull(chat.getImage(user.PatientId, sent.messageId))
        // A new screen has no cache: the photo comes back from the server.
        val fresh = ProblemDialogViewModel(app)
        assertEquals(3, fresh.loadImage(user.PatientId, sent.messageId)!!.width)
        // A message id the server does not know loads as null.
        assertNull(fresh.loadImage(user.PatientId, 987654321))

        // The clinic reads and answers after the server's action delay.
        delay(2100)
        chat.loadProblem(user.PatientId, second)
        val answered = chat.problemMessages.await { it.size == 3 }
        val reply = answered.last()
        assertEquals(MessageSource.Clinic, reply.source)
        assertFalse(reply.readed)
        // Every message before the reply, including the patient's own, is marked as read; only the
        // clinic's reply is not.
        assertTrue(answered.dropLast(1).all { it.readed })
        list.loadProblems(user.PatientId)
        // Waits until the newest problem reports three messages, then expects it to show as
        // unread.
        assertTrue(list.problems.await { it[0].messagesCount == 3 }[0].hasUnread)

        chat.markAsRead(user.PatientId, reply.messageId)
        chat.problemMessages.await { it.last().readed }
        list.loadProblems(user.PatientId)
        list.problems.await { !it[0].hasUnread }
        // runBlocking would otherwise return the await's list, and JUnit needs test methods that
        // return void.
        Unit
    }

    @Test fun refusalsEndInErrors() = runBlocking {
        val user = patient()
        val add = AddProblemViewModel(app)
        add.loadFeedbackCategories()
        val category = add.categories.await { it != null }!![0]
        // A patient without a card: the server refuses, no problem is created.
        add.createProblem(user.PatientId + 1000, category, "Тема", "Описание")
        add.status.await { it == AddProblemStatus.Error }
        assertNull(add.problemId.value)

        // A problem the server doesn't know: an error, no problem and no messages.
        val chat = ProblemDialogViewModel(app)
        chat.loadProblem(user.PatientId, 987654321)
        // Waits for loading to end before reading error, problem and messages, so they reflect the
        // finished request.
        chat.isLoading.await { !it }
        assertNotNull(chat.error.value)
        assertNull(chat.problem.value)
        assertTrue(chat.problemMessages.value.isEmpty())
    }
}
