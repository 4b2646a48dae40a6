/*
 * Wraps one GUID string; its default lets the class be constructed without arguments.
 */
package ru.jalnezo.simedpatientcommon.core.entities

data class ClientGUID(
    val GUID: String = "",
)
