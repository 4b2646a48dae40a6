/*
 * Describes an identity document and renders it for display, as digits only, or as a request copy
 * with its date in ISO form.
 */
package ru.jalnezo.simedpatientcommon.core.entities

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

data class IdentityDocument(
    val docType: Int,
    val docTypeName: String,
    val serial: String,
    val number: String,
    val date: String,
    val organization: String?,
    val organizationCode: String?,
) {
    /**
     * Joins type name, serial and number, then the date after " от ".
     */
    fun asString(): String = StringBuilder("$docTypeName $serial $number от $date").toString()

    /**
     * Keeps only digits, so "05.03.2020" becomes "05032020".
     */
    fun dateString() = date.filter { it.isDigit() }

    @Throws(ParseException::class)
    fun toRequest() = this.copy(date = reformatDate("yyyy-MM-dd"))

    /** Converts [date] from dd.MM.yyyy to the given format. */
    @Throws(ParseException::class)
    private fun reformatDate(format: String): String {
        // Throws ParseException when date does not start in dd.MM.yyyy form.
        val parsed = SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(date)
        return SimpleDateFormat(format, Locale.US).format(parsed)
    }
}
