/*
 * Backs a chat screen about one problem report: it loads the problem and its messages, sends new
 * text or image messages, marks messages as read and fetches message images on demand. Each
 * request goes through the inherited service with medorgId, the user's barcode and mainUserPhone,
 * and results are published through read-only StateFlows. loadProblem must succeed before
 * sendMessage, since sending takes the problem id from the loaded problem. Decoded images are kept
 * in a map keyed by message id, which sendMessage fills for images it sends and loadImage fills
 * for images it fetches.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.messages

import android.app.Application
import android.util.Log

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException
import java.io.IOException

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageContentType
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo
import ru.jalnezo.simedpatientcommon.core.api.requests.AddMessageToProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemMessageRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.GetProblemRequest
import ru.jalnezo.simedpatientcommon.core.api.requests.MarkMessageAsReadedRequest
import ru.jalnezo.simedpatientcommon.core.helpers.ImageHelper
import ru.jalnezo.simedpatientcommon.core.models.BaseViewModel

class ProblemDialogViewModel(application: Application) : BaseViewModel(application) {

    /**
     * Last problem loaded by loadProblem; sendMessage reads its problemId, so it must be non-null
     * before sending.
     */
    private val _problem = MutableStateFlow<ProblemInfo?>(null)
    private val _isLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)
    private val _problemMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    // Cache of decoded images by message id; null marks a failed load
    private val _images = mutableMapOf<Long, ImageBitmap?>()

    val problem: StateFlow<ProblemInfo?> = _problem.asStateFlow()
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    val error: StateFlow<String?> = _error.asStateFlow()
    val problemMessages: StateFlow<List<ChatMessage>> = _problemMessages.asStateFlow()


    private val _isMessageSending = MutableStateFlow(false)
    private val _sendError = MutableStateFlow<String?>(null)

    val isMessageSending: StateFlow<Boolean> = _isMessageSending.asStateFlow()
    val sendError: StateFlow<String?> = _sendError.asStateFlow()


    fun loadProblem(userId: Int, problemId: Long) {
        _isLoading.value = true
        // Cleared before the request so the previous problem's messages are not shown while
        // loading; if the request fails, the list stays empty.
        _problemMessages.value = emptyList()

        scope.launch {
            try {
                val response = service.getProblemInfo(
                    GetProblemRequest(
                        medorgId = medorgId,
                        barcode = getUserBarcode(userId),
                        phone = mainUserPhone,
                        problemId = problemId
                    )
                )
                _problemMessages.value = response.messages

                _problem.value = response
                _error.value = null

            } catch (e: Exception) {

                // A failed load keeps the previous _problem value and only sets the error text.
                _error.value = e.message

            } finally {

                _isLoading.value = false

            }
        }
    }


    fun sendMessage(userId: Int, content: String, contentType: MessageContentType = MessageContentType.Text) {
        _isMessageSending.value = true
        // Reset on each send, so the error shown always belongs to the latest attempt.
        _sendError.value = null

        scope.launch {

            var newMessage: ChatMessage? = null

            try {

                // If no problem has been loaded, this throws, and the exception's message ends up
                // in sendError.
                val problemId = _problem.value!!.problemId

                newMessage = service.addFeedbackMessage(
                    AddMessageToProblemRequest(
                        medorgId = medorgId,
                        barcode = getUserBarcode(userId),
                        phone = mainUserPhone,
                        problemId = problemId,
                        message = content,
                        contentType = contentType
                    )
                ).message

            } catch (e: Exception) {

                _sendError.value = e.message

            } finally {

                // newMessage is non-null only when the server call returned, so a failed send adds
                // nothing to the list.
                newMessage?.let {

                    // A sent image is decoded from the local Base64 content and cached under the
                    // id the server returned, so loadImage finds it without a request.
                    if(contentType == MessageContentType.Image){
                        val bitmap = ImageHelper.Base64ToBitmap(content)
                        _images[it.messageId] = bitmap.asImageBitmap()
                    }

                    // Appending builds a new list, so the StateFlow emits; for example, three
                    // messages become four with the new one last.
                    _problemMessages.value = _problemMessages.value + it

                }

                _isMessageSending.value = false

            }

        }

    }


    fun markAsRead(userId: Int, messageId: Long) {

        scope.launch {
            try {

                service.markFeedbackMessageAsRead(
                    MarkMessageAsReadedRequest(
                        medorgId = medorgId,
                        barcode = getUserBarcode(userId),
                        phone = mainUserPhone,
                        problemMessageId = messageId
                    )
                )

                // The list changes only after the server call returns, and every message with a
                // matching id is replaced. On failure the error is only logged and the list is
                // left unchanged.
                _problemMessages.value = _problemMessages.value.map { message ->
                    if (message.messageId == messageId) {
                        message.clone(true)
                    } else message
                }

            } catch (e: Exception) {
                Log.e("ProblemDialog", "Failed to mark message as read: ${e.message}")
            }
        }
    }

    /**
     * Reads the cache only and never makes a request. It returns null both for an id that was
     * never loaded and for a failed load.
     */
    fun getImage(userId: Int, messageId: Long): ImageBitmap?{
        return _images[messageId]
    }

    suspend fun loadImage(userId: Int, messageId: Long): ImageBitmap?{
        // Uses containsKey rather than a null check, so a cached failure returns null at once.
        if(_images.containsKey(messageId)) return _images[messageId]

        try {

            val message = service.getProblemMessage(
                GetProblemMessageRequest(
                    medorgId = medorgId,
                    barcode = getUserBarcode(userId),
                    phone = mainUserPhone,
                    problemMessageId = messageId
                )
            )

            val bitmap = ImageHelper.Base64ToBitmap(message.message)
            val imageBitmap = bitmap.asImageBitmap()
            _images[messageId] = imageBitmap
            return _images[messageId]

        } catch (e: Exception){
            // Rethrown so that cancelling the caller's coroutine still propagates instead of being
            // treated as a load failure.
            if (e is CancellationException) throw e
            // Storing null rather than leaving the key absent makes later calls return null at
            // once instead of retrying the request; network errors leave the key absent.
            if (e !is IOException) _images[messageId] = null
            return null
        }
    }


}
