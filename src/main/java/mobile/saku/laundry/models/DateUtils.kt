/*
 * Converts between Date values and the text forms the app parses, sends and shows. Parsing tries
 * the caller's pattern first, then fixed fallbacks, and gives null when none fits. Each format
 * call builds a fresh SimpleDateFormat. Formats read by another program use Locale.US, while
 * display formats follow the device locale. getMidnightTime and setEndOfDay move a Calendar to
 * 23:59:59.999 of its day.
 */
package mobile.saku.laundry.models

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtils {

    /** Dates the backend sends and receives; the time part may be followed by fractions or a zone. */
    const val ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"

    /* Also takes "2024-01-31T13:45:00", "2024-01-31 13:45:00" and a date-only "2024-01-31" */
    fun fromDateString(dateString: String, format: String = ISO_FORMAT): Date? {
        // The first pattern that parses wins. DateFormat.parse only needs the leading text to
        // match, so a string with trailing fractions or a zone still parses under the ISO pattern.
        // A date-only string fails the first patterns and falls through to "yyyy-MM-dd". With the
        // default argument, the ISO pattern is simply tried twice.
        for (pattern in arrayOf(format, ISO_FORMAT, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")) {
            try {
                return SimpleDateFormat(pattern, Locale.US).parse(dateString)
            } catch (e: ParseException) {
            }
        }
        // This is reached only when every pattern threw ParseException.
        return null
    }

    /**
     * Seconds become milliseconds, e.g. 1,700,000,000 becomes 1,700,000,000,000.
     */
    fun fromUnixTime(seconds: Long) = Date(seconds * 1000)

    fun fromLongTime(milliseconds: Long) = Date(milliseconds)

    /* Tonight's midnight, the last moment of today: the filters' end dates keep its time of day */
    fun getMidnightTime(): Calendar {
        val calendar = Calendar.getInstance()
        setEndOfDay(calendar)
        return calendar
    }

    /* Moves the calendar to the last moment of its day, as a picked end date of a range */
    fun setEndOfDay(calendar: Calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
    }

    /**
     * The default locale is the device's, so month names in the display strings follow the phone's
     * language.
     */
    private fun format(date: Date, pattern: String, locale: Locale = Locale.getDefault()) = SimpleDateFormat(pattern, locale).format(date)

    // 31 Jan 2024
    fun toDisplayString(date: Date) = format(date, "dd MMM yyyy")

    /**
     * Locale.US keeps the digits ASCII whatever the device language is, so the result matches what
     * the parser above reads back.
     */
    fun toISOString(date: Date) = format(date, ISO_FORMAT, Locale.US)

    // 31/01/2024
    fun getSimpleDate(date: Date) = format(date, "dd/MM/yyyy")

    // 31 Jan 2024 13:45
    fun toFullString(date: Date) = format(date, "dd MMM yyyy HH:mm")

    // 13:45, also the Time of a Tasmota timer
    fun toTimeString(date: Date) = format(date, "HH:mm", Locale.US)

    // 31/01/2024 13:45
    fun getSimpleDateTime(date: Date) = format(date, "dd/MM/yyyy HH:mm")

    // 2024-01-31 13:45:00, as the backend reads it
    fun toDateTimeString(date: Date) = format(date, "yyyy-MM-dd HH:mm:ss", Locale.US)
}
