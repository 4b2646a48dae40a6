/*
 * Runs a scripted chat between the clinic and the patient about confirming a record, for one
 * notification. loadData marks the remote message as read, flags the notification as shown, then
 * either restores a saved chat log from app data or starts a new conversation from the
 * notification text and the first configured dialog step. nextStep appends the patient's answer,
 * an optional clinic reply and the next step's question. When moving to step 4 it also sends a
 * confirmation state, chosen by the step being left, together with the chat log. setData must be
 * called before nextStep, because sendUserAnswer reads the notification from data and sends
 * nothing when it is null.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import android.app.Application
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageSource
import ru.jalnezo.simedpatientcommon.core.SettingsManager
import ru.jalnezo.simedpatientcommon.core.api.requests.AddToAppDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmRecordRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.ConfirmationState
import ru.jalnezo.simedpatientcommon.core.api.requests.GetFromAppDataRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MarkMessagesAsReadedRequest
import ru.jalnezo.simedpatientcommon.core.entities.ConfirmationRecordDialogStructure
import ru.jalnezo.simedpatientcommon.core.entities.DialogStep
import ru.jalnezo.simedpatientcommon.core.entities.NotificationApp
import ru.jalnezo.simedpatientcommon.core.helpers.JsonHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class NotificationDialogViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Shared id counter for both message builders. Each new message takes the current value and
     * then increments it, so messages built here get ids 1, 2, 3 and so on within this view model.
     */
    private var messageId : Long = 1
    private val TAG = "NotificationMessages"
    /**
     * Read once at construction for the current medorg. If nothing is stored, the empty step list
     * means loadData shows only the notification text, and nextStep never finds a next question.
     */
    private val dialogSteps = SettingsManager.getConfirmationRecordDialogStructure(
        application, getMedorgId()
    ) ?: ConfirmationRecordDialogStructure(listOf())

    /**
     * The date is optional. loadData passes the notification's dateStart, while nextStep passes an
     * empty string.
     */
    private fun createClinicMessage(text : String, date : String? = null): ChatMessage {
        val chatMessage = ChatMessage(messageId = messageId, message = text, MessageContentType.Text, dateTime = date, source = MessageSource.Clinic)
        messageId++
        return chatMessage
        }

    private fun createUserMessage(text : String): ChatMessage {
        val chatMessage = ChatMessage(messageId = messageId, message = text, MessageContentType.Text, dateTime = "", source = MessageSource.Patient)
        messageId++
        return chatMessage
    }

    private var _data = MutableStateFlow<NotificationApp?>(null)
    val data: StateFlow<NotificationApp?> = _data.asStateFlow()

    fun setData(data: NotificationApp?) {
        _data.value = data
    }

    private val _isLoading = MutableStateFlow<Boolean>(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _messages = MutableStateFlow<List<ChatMessage>>(listOf())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _currentStep = MutableStateFlow<DialogStep?>(null)
    val currentStep: StateFlow<DialogStep?> = _currentStep.asStateFlow()

    /**
     * Holds the ids added by the latest loadData or nextStep call. Each call replaces the list
     * rather than adding to it, and restoring a saved log empties it.
     */
    private val _newMessageIds = MutableStateFlow<List<Long>>(listOf())
    val newMessageIds: StateFlow<List<Long>> = _newMessageIds.asStateFlow()

    /**
     * The loading flag stays true until the coroutine below finishes, either on the restore path
     * or the fresh-conversation path.
     */
    fun loadData(n: NotificationApp) {
        _isLoading.value = true
        _messages.value = listOf()

        // Runs in its own coroutine, independent of the log load, and is skipped when the remote
        // id is not positive.
        markMessageAsRead(n.remoteMessageId, n.userBarcode)

        // Marks the notification as shown locally and synchronously, before any network result
        // arrives.
        getDb().EditNotificationIsShown(n.notificationId, true)

        getScope().launch {
            try {
                // The chat log is stored under a key derived from the remote message id
                val response = getService().getFromAppData(
                    GetFromAppDataRequest(
                        medorgId = getMedorgId(),
                        barcode = n.userBarcode,
                        phone = getDb().getMainUser()!!.Phone,
                        uid = (n.remoteMessageId * 101).toString(),
                        1
                    )
                )

                // A stored log that parses to a list replaces the conversation. The current step
                // is cleared, so the scripted flow is not resumed. A null parse or an exception
                // falls through to a fresh conversation.
                val list = JsonHelper<ChatLogJSON>().ImportFromJSON(response.content, ChatLogJSON::class.java)?.list?.toList()
                if (list != null) {
                    _newMessageIds.value = listOf()
                    _messages.value = list
                    _currentStep.value = null
                    _isLoading.value = false
                    return@launch
                }
            }
            catch (e: Exception) {
                Log.e(TAG, "Failed to load messages: ${e.message}")
            }

            // Example: with a first step that has a question, the notification text and that
            // question get consecutive ids, such as 1 and 2, and both are reported as new.
            val tempMessages = mutableListOf(createClinicMessage(n.content, n.dateStart))
            if (dialogSteps.steps.isNotEmpty()) {
                _currentStep.value = dialogSteps.steps[0]
                if (dialogSteps.steps[0].questionText != null) {
                    tempMessages.add(createClinicMessage(dialogSteps.steps[0].questionText!!, n.dateStart))
                }
            }
            _newMessageIds.value = tempMessages.map { it.messageId }
            _messages.value = tempMessages
            _isLoading.value = false
        }
    }

    /**
     * step is the stepNumber of the step to move to. It is matched by number, not by list
     * position.
     */
    fun nextStep(userAnswer : String, clinicAnswer : String?, step : Int)
    {
        val addedMessageIds = mutableListOf<Long>()
        val userMessage = createUserMessage(userAnswer)
        _messages.value += userMessage
        addedMessageIds.add(userMessage.messageId)
        if (!clinicAnswer.isNullOrEmpty()) {
            val clinicMessage = createClinicMessage(clinicAnswer, "")
            _messages.value += clinicMessage
            addedMessageIds.add(clinicMessage.messageId)
        }
        // Stays null when no step has this number. In that case no question is added and the
        // current step becomes null.
        val nextStep = dialogSteps.steps.firstOrNull{ it.stepNumber == step }
        if (nextStep != null && !nextStep.questionText.isNullOrEmpty()) {
            val questionMessage = createClinicMessage(nextStep.questionText!!, "")
            _messages.value += questionMessage
            addedMessageIds.add(questionMessage.messageId)
        }
        _newMessageIds.value = addedMessageIds.toList()

        // The state sent depends on the step being left. Leaving step 1 for step 4 agrees, leaving
        // step 2 asks for operator help, and leaving step 3 disagrees.
        if (step == 4 && _currentStep.value?.stepNumber == 1) {
            sendUserAnswer(ConfirmationState.Agree)
        }
        if (step == 4 && _currentStep.value?.stepNumber == 2) {
            sendUserAnswer(ConfirmationState.NeedOperatorHelp)
        }
        if (step == 4 && _currentStep.value?.stepNumber == 3) {
            // The answer is sent as the comment unless it equals the current step's right button
            // text, in which case the comment is null.
            sendUserAnswer(
                ConfirmationState.Disagree,
                if (userAnswer == _currentStep.value?.rightButtonText) null else userAnswer)
        }
        // Assigned last because the checks above must read the step being left.
        _currentStep.value = nextStep
    }

    private fun sendUserAnswer(state : ConfirmationState, comment : String? = null) {
        // Without notification data there is no barcode or record id, so nothing is sent.
        val notificationItem = _data.value ?: return

        getScope().launch {
            try {
                // The confirmation is sent first. If it throws, the chat log below is not saved.
                getService().userConfirmRecord(
                    ConfirmRecordRequest(
                        medorgId = getMedorgId(),
                        barcode = notificationItem.userBarcode,
                        phone = getDb().getMainUser()!!.Phone,
                        recordGUID = notificationItem.objectId,
                        confirmationState = state,
                        comment = comment
                    )
                )
                // Uses the same remoteMessageId times 101 key as loadData, so a log saved here is
                // the one restored later. The message list is copied when this line runs, after
                // the confirmation returns.
                getService().addToAppData(
                    AddToAppDataRequest(
                        medorgId = getMedorgId(),
                        barcode = notificationItem.userBarcode,
                        phone = getDb().getMainUser()!!.Phone,
                        uid = (notificationItem.remoteMessageId * 101).toString(),
                        type = 1,
                        content = JsonHelper<ChatLogJSON>().ExportToJSON(ChatLogJSON(ArrayList(_messages.value)))
                    )
                )
            }
            catch (e: Exception) {
                Log.e(TAG, "Unable to send confirmation: $e")
            }
        }
    }

    /**
     * loadData passes the notification's userBarcode as objectId, and it is sent in the request's
     * barcode position.
     */
    private fun markMessageAsRead(remoteMessageId: Int, objectId: String) {
        if (remoteMessageId <= 0) {
            return
        }

        getScope().launch {
            try {
                getService().markNotificationAsRead(
                    MarkMessagesAsReadedRequest(
                        getMedorgId(),
                        objectId,
                        getDb().getMainUser()!!.Phone,
                        listOf(remoteMessageId)
                    )
                )
            } catch (e: Exception) {
                // Failures are only logged, and loadData proceeds either way.
                Log.e(TAG, e.message.toString())
            }
        }
    }
}
