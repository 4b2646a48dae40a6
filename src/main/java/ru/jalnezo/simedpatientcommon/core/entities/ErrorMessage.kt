/*
 * Carries one error text in a single property named Message.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class ErrorMessage(val Message: String)
