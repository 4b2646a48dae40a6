/*
 * Serializable destination object with no arguments that identifies the notification messages
 * screen.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import kotlinx.serialization.Serializable

@Serializable
data object NotificationsMessagesRoute
