/*
 * Date helpers built on SimpleDateFormat with fixed patterns and Locale.US. They validate typed
 * ddMMyyyy input, convert between yyyy-MM-dd strings and Date values, trim times to local midnight
 * and find the Monday of a week. Validation and the week lookup both use getCurrentDate, so
 * "today" means local midnight. When parsing fails, a method returns an empty string, null or the
 * current moment, depending on which method it is.
 */
package ru.jalnezo.simedpatientcommon.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ru.jalnezo.simedpatientcommon.core.helpers.DateTimeHelper

class DateUtils {
    companion object {
        fun validateDate(date: String, outputFormat: String = "dd.MM.yyyy", allowFuture: Boolean = true): String? {
            // Input must be exactly eight characters: two digits for the day, two for the month
            // and four for the year, with no separators.
            if (date.length != 8) return null
            var dayInt = date.substring(0, 2).toIntOrNull()
            var monthInt = date.substring(2, 4).toIntOrNull()
            var yearInt = date.substring(4).toIntOrNull()
            // These quick range checks reject obvious junk first. A day of 31 with month 02 passes
            // them and is caught only by the strict parse below.
            if (yearInt == null || yearInt < 1900 || (yearInt > Calendar.getInstance()[Calendar.YEAR] && !allowFuture)) return null
            if (monthInt == null || monthInt > 12 || monthInt < 1) return null
            if (dayInt == null || dayInt > 31 || dayInt < 1) return null
            try {
                val formatter = SimpleDateFormat("ddMMyyyy", Locale.US)
                // Non-lenient parsing makes an impossible day throw instead of rolling over into
                // the next month, and the catch turns that into null.
                formatter.isLenient = false
                val dateObj = formatter.parse(date)
                // The comparison is against today's midnight, so today's date still passes when
                // future dates are not allowed.
                if (dateObj != null && (allowFuture || dateObj <= getCurrentDate())) {
                    return SimpleDateFormat(outputFormat, Locale.US).format(dateObj)
                }
            } catch (e: Exception) {
                return null
            }
            return null
        }
        /**
         * Formatting with a date-only pattern and parsing the result back drops the time, which
         * gives local midnight of the same day.
         */
        fun getDateDay(date: Date): Date {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            return format.parse(format.format(date))!!
        }
        fun getCurrentDate(): Date {
            val currentDate = Calendar.getInstance().time!!
            return getDateDay(currentDate)
        }
        fun getCurrentDateString(): String = toString(getCurrentDate())
        fun toString(date: Date): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
        fun fromString(date: String): Date {
            // При ошибке разбора возвращается текущая дата
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            return try {
                format.parse(date)!!
            } catch (_: Exception) {
                Date()
            }
        }
        /**
         * Combines a yyyy-MM-dd date and an HH:mm time into one Date, and returns the current
         * moment if either part fails to parse.
         */
        fun fromDateTime(date: String, time: String): Date {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val timeFormat = SimpleDateFormat("HH:mm", Locale.US)
            return try {
                val timeOfDate = Calendar.getInstance()
                timeOfDate.time = dateFormat.parse(date)!!
                val timePart = timeFormat.parse(time)!!
                // ZONE_OFFSET is in milliseconds, so three hours is given as milliseconds.
                timeOfDate[Calendar.ZONE_OFFSET] = 3 * 60 * 60 * 1000
                timeOfDate[Calendar.HOUR] = timePart.hours
                timeOfDate[Calendar.MINUTE] = timePart.minutes
                timeOfDate.time
            } catch (_: Exception) {
                Date()
            }
        }
        fun getFirstDayOfWeek(date: Date): Date {
            val calendar = Calendar.getInstance()
            calendar.firstDayOfWeek = Calendar.MONDAY
            calendar.time = date
            // Moves to Monday within the calendar's current week, which starts on Monday.
            calendar[Calendar.DAY_OF_WEEK] = Calendar.MONDAY
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MILLISECOND] = 0
            return calendar.time
        }
        fun getFirstDayOfWeek(): Date = getFirstDayOfWeek(getCurrentDate())
        /**
         * Returns an empty string when the input does not match inputFormat.
         */
        fun reformatDate(date: String, inputFormat: String = "yyyy-MM-dd", outputFormat: String = "dd.MM.yyyy"): String {
            return try {
                val format = SimpleDateFormat(inputFormat, Locale.US)
                format.parse(date)?.let {
                    SimpleDateFormat(outputFormat, Locale.US).format(it)
                } ?: ""
            } catch (_: Exception) { "" }
        }
        fun reformatDate(date: String): String = reformatDate(date, "yyyy-MM-dd", "dd.MM.yyyy")
        /**
         * Integer division truncates, so 119 minutes give 1 hour.
         */
        fun hoursToDate(dateTime: String): Long = minutesToDate(dateTime) / 60
        fun minutesToDate(dateTime: String): Long {
            // Parce fills the helper from the string, and the difference is taken against a newly
            // constructed DateTimeHelper.
            val date = DateTimeHelper().apply { Parce(dateTime) }
            return date.differenceInMinutes(DateTimeHelper())
        }
    }
}
