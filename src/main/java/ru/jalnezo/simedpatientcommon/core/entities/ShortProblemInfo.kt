/*
 * Holds a short summary of a feedback problem, built from a full ProblemInfo by
 * createFromProblemInfo, which counts unread clinic messages and takes the time of the last
 * message. The raw dateTime string is parsed into a DateTimeHelper only when date is first read,
 * and that helper is then reused.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ChatMessage
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.MessageSource
import ru.jalnezo.simedpatientcommon.clinics.feedback.problems.models.ProblemInfo
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

data class ShortProblemInfo(
    val medorgId: Int,
    val problemId: Long,
    val categoryId: Int,
    val message: String,
    val dateTime: String?,
    val state: ProblemStateHistory,
    val messagesCount: Int,
    val unreadedMessagesCount: Int,
    val lastMessageDateTime: String?
) {
    /**
     * Cache for date; a private body property, so equals, hashCode and copy ignore it.
     */
    private var _dateTime: DateTimeHelper? = null

    /**
     * Parse and SetDefaultTimeZone run only on the first read; later reads return the same helper
     * instance, so a change made to it through one read shows up in later ones.
     */
    val date: DateTimeHelper get() {
        if (_dateTime == null){
            _dateTime = DateTimeHelper()
            _dateTime!!.Parce(dateTime)
            _dateTime!!.SetDefaultTimeZone()
        }
        return _dateTime!!
    }

    val hasUnread
        get() = unreadedMessagesCount > 0

    companion object{
        fun createFromProblemInfo(problem: ProblemInfo): ShortProblemInfo{

            // Only messages with source Clinic and readed false are counted, so patient messages
            // never add to it. The walk starts at the end, but every element is visited, so order
            // does not change the result: for [Clinic unread, Patient unread, Clinic read] the
            // count is 1.
            var unreaded = 0
            if (problem.messages.isNotEmpty())
            {
                var messages: List<ChatMessage> = problem.messages
                val iterator = messages.listIterator(messages.size)
                while (iterator.hasPrevious()){
                    val m = iterator.previous()
                    if (!m.readed && m.source == MessageSource.Clinic)
                    {
                        unreaded++
                    }
                }
            }

            // messagesCount is the full list size, including read and patient messages;
            // lastMessageDateTime is null for an empty list.
            return ShortProblemInfo(
                problem.medorgId,
                problem.problemId,
                problem.categoryId,
                problem.message,
                problem.dateTime,
                problem.state,
                problem.messages.size,
                unreaded,
                if (problem.messages.isEmpty()) null else problem.messages.last().dateTime
            )
        }
    }
}
