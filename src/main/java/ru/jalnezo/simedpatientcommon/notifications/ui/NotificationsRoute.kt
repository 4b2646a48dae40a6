/*
 * Serializable destination object with no arguments that identifies the notifications section.
 */
package ru.jalnezo.simedpatientcommon.notifications.ui

import kotlinx.serialization.Serializable

@Serializable
data object NotificationsRoute
