/*
 * Serializable data object with no arguments, usable as a type-safe navigation route.
 */
package ru.jalnezo.simedpatientcommon.start

import kotlinx.serialization.Serializable

@Serializable
internal data object AppStartRoute
