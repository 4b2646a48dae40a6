/*
 * A serializable singleton with no fields, so its encoded form holds only its type.
 */
package ru.jalnezo.simedpatientcommon.start

import kotlinx.serialization.Serializable

@Serializable
data object WelcomeRoute
