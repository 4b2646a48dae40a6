/*
 * Argument-free serializable singleton, usable as a route key.
 */
package ru.jalnezo.simedpatientcommon.start

import kotlinx.serialization.Serializable

@Serializable
internal data object PasswordRoute
