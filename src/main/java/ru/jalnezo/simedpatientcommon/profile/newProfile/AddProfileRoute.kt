/*
 * Argument-free, serializable route object used as the type-safe navigation key for the
 * add-profile screen.
 */
package ru.jalnezo.simedpatientcommon.profile.newProfile

import kotlinx.serialization.Serializable

@Serializable
data object AddProfileRoute
