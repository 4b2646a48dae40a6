/*
 * Wraps a list of chat messages in a single data object.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import java.util.ArrayList
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage

internal data class ChatLogJSON(
    val list: ArrayList<ChatMessage>
)
