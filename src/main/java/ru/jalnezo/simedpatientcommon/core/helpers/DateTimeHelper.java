/*
 * Wraps a Calendar plus a flag for whether an offset belongs to the value. Parce replaces both
 * from ISO text, and the zone and "now" setters swap the calendar. The getters and toString all
 * format through the calendar's own zone. Comparisons and differences use epoch milliseconds only,
 * so zones never change their results.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A moment with the time zone it is shown in. A new helper holds the current moment in the
 * device zone. Text is read and written as "yyyy-MM-ddTHH:mm:ss", with an offset ("+03:00", "Z")
 * when the zone is part of the value; text without an offset is a wall-clock time of the device
 * zone.
 */
public class DateTimeHelper {

    /**
     * Groups 1–3 are year, month and day; 4–6 are hour, minute and second; 7 is the fraction; 8 is
     * the offset. The offset may be Z, +03, +0300 or +03:00, and each "GMT" plus offset form is a
     * custom zone id that TimeZone accepts.
     */
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?");
    private static final Locale RU = new Locale("ru", "RU");

    private Calendar calendar = Calendar.getInstance();
    /** false when the value is a wall-clock time without an offset; toString then writes none. */
    private boolean withTimeZone = true;

    public static DateTimeHelper fromTimestamp(long millis) {
        DateTimeHelper result = new DateTimeHelper();
        result.calendar.setTimeInMillis(millis);
        return result;
    }

    /**
     * Reads an ISO date ("2024-03-05"), date and time ("2024-03-05T10:30:00", seconds and
     * fractions optional, 'T' or a space) with an optional offset. Null or unreadable text
     * leaves the value as it was.
     */
    public DateTimeHelper Parce(String text) {
        if (text == null) return this;
        Matcher m = ISO.matcher(text.trim());
        if (!m.matches()) return this;

        String offset = m.group(8);
        TimeZone zone = offset == null ? TimeZone.getDefault()
                : TimeZone.getTimeZone(offset.equals("Z") ? "UTC" : "GMT" + offset);
        Calendar parsed = Calendar.getInstance(zone);
        // clear drops the fields of the current time, so missing parts such as seconds become 0
        // and no milliseconds from now remain.
        parsed.clear();
        // Calendar months count from 0, so "2024-03-05" sets month 2. The calendar is lenient, so
        // month 13 rolls into January of the next year instead of failing.
        parsed.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                number(m.group(4)), number(m.group(5)), number(m.group(6)));
        String fraction = m.group(7);
        if (fraction != null)
            parsed.set(Calendar.MILLISECOND, Integer.parseInt((fraction + "00").substring(0, 3)));

        // Assigned only after a full match, so a failed parse never leaves a half-set value.
        calendar = parsed;
        withTimeZone = offset != null;
        return this;
    }

    private static int number(String group) {
        return group == null ? 0 : Integer.parseInt(group);
    }

    /** Shows the same moment in the device zone. */
    public DateTimeHelper SetDefaultTimeZone() {
        // Keeps the epoch millis and the offset flag; only the zone used for printing changes.
        long millis = calendar.getTimeInMillis();
        calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(millis);
        return this;
    }

    /** Now, written with the device zone's offset. */
    public DateTimeHelper setDateTimeNow() {
        calendar = Calendar.getInstance();
        withTimeZone = true;
        return this;
    }

    /** Now, written as the device's wall-clock time without an offset. */
    public DateTimeHelper setDateTimeNowWithoutTimeZone() {
        calendar = Calendar.getInstance();
        withTimeZone = false;
        return this;
    }

    public DateTimeHelper setTime(Date date) {
        calendar.setTime(date);
        return this;
    }

    public Date toDate() {
        return calendar.getTime();
    }

    public long getTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    public DateTimeHelper addSeconds(int seconds) {
        calendar.add(Calendar.SECOND, seconds);
        return this;
    }

    /** Negative when this moment is earlier than other, 0 when equal, positive when later. */
    public int CompareDate(DateTimeHelper other) {
        return Long.compare(getTimeInMillis(), other.getTimeInMillis());
    }

    /** Whole minutes from other to this moment, e.g. 90 when this is an hour and a half later. */
    public long differenceInMinutes(DateTimeHelper other) {
        // Integer division truncates toward zero, so 89 seconds later gives 1 and 89 seconds
        // earlier gives -1.
        return (getTimeInMillis() - other.getTimeInMillis()) / 60000;
    }

    /** "10:30" */
    public String getTime() {
        return format("HH:mm", Locale.US);
    }

    /** "05.03.2024" */
    public String getShortDottedDate() {
        return format("dd.MM.yyyy", Locale.US);
    }

    /** "вт, 05.03.2024" */
    public String getWeeklyDate() {
        return format("EEE, dd.MM.yyyy", RU);
    }

    private String format(String pattern, Locale locale) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        // Formatting in the calendar's zone shows the wall-clock time of the value's zone, not the
        // device's.
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    @Override
    public String toString() {
        // XXX writes "Z" for a zero offset and the "+03:00" style otherwise.
        return format(withTimeZone ? "yyyy-MM-dd'T'HH:mm:ssXXX" : "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }
}
