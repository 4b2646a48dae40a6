/*
 * Java-callable null-aware string checks; empty and whitespace-only text both count as blank.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

object StringHelper {
    /** Two nulls are equal; null never equals a string. */
    @JvmStatic
    fun Equals(first: String?, second: String?): Boolean = first == second

    @JvmStatic
    fun IsNullOrWhiteSpace(value: String?): Boolean = value.isNullOrBlank()
}
