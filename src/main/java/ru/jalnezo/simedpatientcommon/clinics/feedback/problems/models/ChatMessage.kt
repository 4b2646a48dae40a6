/*
 * Holds one chat message, its sender and read flag; clone copies it, optionally changing only the
 * read flag.
 */
package ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models

data class ChatMessage(
    val messageId: Long,
    val message: String,
    val contentType: MessageContentType,
    val dateTime: String? = null,
    val source: MessageSource,
    val readed: Boolean = false
){
    /**
     * A null readed keeps the current flag, so clone() copies as is and clone(true) marks read.
     */
    fun clone(readed: Boolean? = null): ChatMessage = ChatMessage(
        messageId = this@ChatMessage.messageId,
        message = this@ChatMessage.message,
        contentType = this@ChatMessage.contentType,
        dateTime = this@ChatMessage.dateTime,
        source = this@ChatMessage.source,
        readed = readed ?: this@ChatMessage.readed
    )
}
