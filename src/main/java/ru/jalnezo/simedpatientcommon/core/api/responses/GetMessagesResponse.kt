/*
 * Wraps a list of Message values in one immutable data holder.
 */
package ru.jalnezo.simedpatientcommon.core.api.responses

import ru.jalnezo.simedpatientcommon.notifications.models.Message

data class GetMessagesResponse(val messages: List<Message>)
