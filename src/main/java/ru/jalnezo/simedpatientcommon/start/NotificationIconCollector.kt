/*
 * A suspending collector stores a notification icon id in shared state: a count above zero selects
 * the unread icon, while zero or a negative count selects the plain one.
 */
package ru.jalnezo.simedpatientcommon.start

import androidx.compose.runtime.MutableIntState

import ru.jalnezo.simedpatientcommon.R

private class NotificationIconCollector(
    private val notificationsIcon: MutableIntState,
) : suspend (Int) -> Unit {
    override suspend fun invoke(unreadCount: Int) {
        val iconId = if (unreadCount > 0) R.drawable.ic_unread_notify else R.drawable.ic_notify
        notificationsIcon.intValue = iconId
    }
}
