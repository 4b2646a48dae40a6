/*
 * Drives the add-problem dialog. It loads feedback categories once, then creates a feedback
 * problem and, if a message is given, attaches it as the first message. State is exposed through
 * read-only flows. status goes from Idle to Loading and then to Success, PartialSuccess or Error,
 * and reset() sets it back to Idle and clears problemId before the dialog is reused.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.addProblem

import android.app.Application
import android.util.Log

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemCategory
import ru.jalnezo.simedpatientcommon.core.api.requests.AddMessageToProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.CreateProblemRequest
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class AddProblemViewModel(application: Application) : BaseViewModel(application) {
    private var TAG = "AddProblemViewModel"

    private var _categories: MutableStateFlow<List<ProblemCategory>?> = MutableStateFlow(null)
    private var _status: MutableStateFlow<AddProblemStatus> = MutableStateFlow(AddProblemStatus.Idle)
    private var _problemId: MutableStateFlow<Long?> = MutableStateFlow(null)

    val categories = _categories.asStateFlow()
    val status = _status.asStateFlow()
    val problemId = _problemId.asStateFlow()

    fun reset() {
        _status.value = AddProblemStatus.Idle
        _problemId.value = null
    }

    fun loadFeedbackCategories() {
        // Categories are fetched only while the cached value is null. A failed load leaves it
        // null, so a later call tries again.
        if (_categories.value != null) {
            return
        }

        getScope().launch {
            try {
                _categories.value = getService().getFeedbackCategories(getMedorgId())
            } catch (e: Exception) {
                // ошибки загрузки категорий игнорируются
            }
        }
    }

    fun createProblem(userId: Int, category: ProblemCategory, topic: String, message: String?) {
        // A blank topic returns at once and leaves status unchanged, so the caller never sees
        // Loading.
        if (topic.isBlank()) {
            return
        }

        _status.value = AddProblemStatus.Loading
        // Cleared before the launch so that the catch block can only see an id from this attempt.
        _problemId.value = null

        getScope().launch {
            try {
                // If there is no main user or its phone is null, phone!! below throws inside the
                // try. No problem has been created yet, so the result is Error.
                val phone = getDb().getMainUser()?.Phone
                val barcode = getUserBarcode(userId)
                val service = getService()
                val medorgId = getMedorgId()
                val res = service.createFeedbackProblem(
                    CreateProblemRequest(
                        medorgId, barcode, phone!!, category.id, topic
                    )
                )
                // The id is stored before the message request so that a failure in that request
                // alone can be reported as PartialSuccess.
                _problemId.value = res.problemId

                // A null, empty or whitespace-only message skips the second request, and status
                // still becomes Success.
                if (!message.isNullOrBlank()) {
                    getService().addFeedbackMessage(
                        AddMessageToProblemRequest(
                            getMedorgId(), barcode, phone, res.problemId, message
                        ))
                }

                _status.value = AddProblemStatus.Success
            } catch (e: Exception) {
                Log.e(TAG, e.toString())

                // For example, if creation returned id 42 and addFeedbackMessage then threw, the
                // result is PartialSuccess. If creation itself threw, the id is still null and the
                // result is Error.
                _status.value = if (_problemId.value != null) {
                    AddProblemStatus.PartialSuccess
                } else {
                    AddProblemStatus.Error
                }
            }
        }
    }
}
