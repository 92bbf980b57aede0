/*
 * Converts between Date and ISO-8601 text. format always writes UTC with exactly three millisecond
 * digits. parse matches the whole string against one regex and fills a strict Gregorian calendar
 * in the zone the string names.
 */
package com.moengage.core.internal.utils

import java.text.ParseException
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

/**
 * Formats dates as ISO-8601 in UTC with milliseconds, and parses ISO-8601 date and date-time
 * strings (optional seconds, fraction and zone; no zone means UTC).
 */
internal object ISO8601Utils {

    /**
     * Shared by format and by parse for strings that end in Z or carry no zone.
     */
    private val UTC = TimeZone.getTimeZone("UTC")

    /**
     * Groups 1–3 hold the date, 4–6 the time, 7 the fraction and 8 the zone. Seconds are optional
     * inside the time, and a fraction can only follow seconds.
     */
    private val isoPattern = Regex(
        "(\\d{4})-(\\d{2})-(\\d{2})" +
            "(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?(Z|[+-]\\d{2}(?::?\\d{2})?)?"
    )

    fun format(date: Date): String {
        val calendar = GregorianCalendar(UTC, Locale.US)
        calendar.time = date
        // Locale.US keeps the digits ASCII whatever the device language is.
        return String.format(
            Locale.US,
            "%04d-%02d-%02dT%02d:%02d:%02d.%03dZ",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            calendar.get(Calendar.SECOND),
            calendar.get(Calendar.MILLISECOND)
        )
    }

    @Throws(ParseException::class)
    fun parse(date: String): Date {
        // matchEntire rejects any leading or trailing text, for example a date followed by a
        // space.
        val match = isoPattern.matchEntire(date)
            ?: throw ParseException("Not an ISO-8601 date: $date", 0)
        val groups = match.groupValues
        val zone = groups[8]
        val timeZone = when {
            // Offsets are rewritten into GMT IDs: "+0530" and "+05:30" both give "GMT+05:30", and
            // "+05" gives "GMT+05:00".
            zone.isEmpty() || zone == "Z" -> UTC
            else -> TimeZone.getTimeZone(
                "GMT" + zone.substring(0, 3) + ":" + zone.substring(3).removePrefix(":").ifEmpty { "00" }
            )
        }
        val calendar = GregorianCalendar(timeZone, Locale.US)
        // Non-lenient mode makes out-of-range fields such as 2023-02-30 throw when calendar.time
        // is read, instead of rolling over into March.
        calendar.isLenient = false
        // Clearing first stops fields that are not set from keeping the current time.
        calendar.clear()
        // Calendar months are zero-based, hence the −1. Missing time groups are empty strings,
        // which toIntOrNull turns into 0.
        calendar.set(
            groups[1].toInt(),
            groups[2].toInt() - 1,
            groups[3].toInt(),
            groups[4].toIntOrNull() ?: 0,
            groups[5].toIntOrNull() ?: 0,
            groups[6].toIntOrNull() ?: 0
        )
        // Only the first three fraction digits are milliseconds.
        calendar.set(Calendar.MILLISECOND, groups[7].take(3).padEnd(3, '0').toInt())
        return try {
            calendar.time
        } catch (e: IllegalArgumentException) {
            // The calendar's IllegalArgumentException is rethrown as ParseException, so callers
            // handle one exception type.
            throw ParseException("Invalid ISO-8601 date: $date", 0)
        }
    }
}
