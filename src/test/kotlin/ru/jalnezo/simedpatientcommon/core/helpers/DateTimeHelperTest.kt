/*
 * Checks DateUtils' minute and hour distances and how DateTimeHelper reads, compares, shows and
 * writes times. One test changes the default time zone, so restoreZone puts back the zone saved
 * when the instance was built.
 */
package ru.jalnezo.simedpatientcommon.core.helpers

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.jalnezo.simedpatientcommon.utils.DateUtils

class DateTimeHelperTest {
    private val zone = TimeZone.getDefault()

    @After fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Formats a moment as wall-clock text in the default zone, to the second, with no offset.
     */
    private fun local(millis: Long) =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date(millis))

    @Test fun timeLeftBeforeAReceptionIsCountedInWholeMinutesAndHours() {
        // the cancel limit (hoursToDate) and the online-reception window (minutesToDate)
        val reception = local(System.currentTimeMillis() + (2 * 60 + 30) * 60_000L + 20_000L)
        assertEquals(150L, DateUtils.minutesToDate(reception))
        assertEquals(2L, DateUtils.hoursToDate(reception))
        assertEquals(-60L, DateUtils.minutesToDate(local(System.currentTimeMillis() - 60 * 60_000L - 20_000L)))
    }

    @Test fun textWithAnOffsetIsTheSameMomentShownInTheDeviceZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"))
        val server = DateTimeHelper().Parce("2024-03-05T07:30:00.125Z")
        // 07:30Z and 10:30+03:00 are the same moment, so CompareDate gives 0. time still reads
        // 07:30 after parsing. SetDefaultTimeZone moves it to GMT+5, giving 12:30.
        assertEquals(0, server.CompareDate(DateTimeHelper().Parce("2024-03-05T10:30:00.125+03:00")))
        assertEquals("07:30", server.time)
        assertEquals("12:30 05.03.2024", server.SetDefaultTimeZone().time + " " + server.shortDottedDate)
        // wall-clock text without an offset is read in the device zone
        assertEquals("12:30", DateTimeHelper().Parce("2024-03-05 12:30").time)
    }

    @Test fun storedTimestampsReadBackAsTheSameMinute() {
        val now = DateTimeHelper().setDateTimeNowWithoutTimeZone()
        val written = now.toString()
        // 19 characters is the length of a date and time to the second, with no fraction or
        // offset.
        assertEquals(19, written.length)
        assertEquals(0L, DateTimeHelper().Parce(written).differenceInMinutes(now))
        val withZone = DateTimeHelper().setDateTimeNow().toString()
        assertEquals(0L, DateTimeHelper().Parce(withZone).differenceInMinutes(now))
        // unreadable text leaves the value as it was
        assertEquals(written, now.Parce("завтра").toString())
    }
}
