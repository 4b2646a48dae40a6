/*
 * Type-safe navigation destination for the promotion screen, carrying no arguments.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion

import kotlinx.serialization.Serializable

@Serializable
data object PromotionRoute
