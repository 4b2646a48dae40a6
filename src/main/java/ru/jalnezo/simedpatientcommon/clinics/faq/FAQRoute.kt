/*
 * Serializable navigation destination for the FAQ screen, without arguments.
 */
package ru.jalnezo.simedpatientcommon.clinics.faq

import kotlinx.serialization.Serializable

@Serializable
data object FAQRoute
