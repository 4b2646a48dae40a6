/*
 * Declares a stateless serializable singleton, so every reference and decoding yields the same
 * value.
 */
package ru.jalnezo.simedpatientcommon.profile

import kotlinx.serialization.Serializable

@Serializable
data object ProfileRoute
