/*
 * Argument-free serializable singleton, so the route carries no state.
 */
package ru.jalnezo.simedpatientcommon.profile

import kotlinx.serialization.Serializable

@Serializable
data object IdentityDocumentRoute
