/*
 * Serializable destination object that identifies the client card screen in navigation.
 */
package ru.jalnezo.simedpatientcommon.clinics.clientCard

import kotlinx.serialization.Serializable

@Serializable
data object BarcodeRoute
