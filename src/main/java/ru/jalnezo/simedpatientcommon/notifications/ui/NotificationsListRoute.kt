/*
 * Serializable navigation destination for the notification list, which defaults to top-level and
 * openNotification 0.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsListRoute(val isTopLevel: Boolean = true, val openNotification: Int = 0)
