/*
 * Converts between epoch seconds, epoch milliseconds and ISO-8601 strings, and reports the current
 * time, weekday and part of the day. ISO formatting and parsing go through ISO8601Utils, and the
 * seconds helpers scale the millisecond values by 1000. isDate checks a string against two fixed
 * UTC patterns using SimpleDateFormat in the English locale.
 */
package com.moengage.core.internal.utils

import com.moengage.core.internal.logger.Logger
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun isoStringFromSeconds(seconds: Long): String {
    val date = Date()
    // Date holds milliseconds, so 5 seconds become 5000.
    date.time = seconds * 1000
    return ISO8601Utils.format(date)
}

fun secondsFromIsoString(isoString: String): Long {
    // Integer division truncates, so 1999 ms gives 1 second.
    return milliSecondsFromIsoString(isoString) / 1000
}

/**
 * Tries the pattern without a fraction first, then the one with a fraction, logging each failed
 * parse.
 */
fun String.isDate(): Boolean {
    val attributeString = this
    try {
        var dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
        return dateFormat.parse(attributeString)?.time ?: -1L > -1

    } catch (exp: Exception) {
        // continue to the next check
        Logger.print { "$TAG isDate() : Could not convert string to date: $attributeString" }

        try {
            var dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.sss'Z'", Locale.ENGLISH)
            return dateFormat.parse(attributeString)?.time ?: -1L > -1

        } catch (e: Exception) {
            // can safely ignore
            Logger.print { "$TAG isDate() : Could not convert string to date: $attributeString" }
        }
    }
    // Reached only when both parse attempts throw.
    return false
}

private const val TAG = "Core_TimeUtils"

fun currentMillis(): Long {
    return System.currentTimeMillis()
}

fun currentSeconds(): Long {
    return System.currentTimeMillis() / 1000
}

fun currentISOTime(): String {
    return getTimeInISO(currentMillis())
}

fun getTimeInISO(timeMillis: Long): String {
    return ISO8601Utils.format(Date().apply { time = timeMillis })
}

fun secondsToMillis(seconds: Long): Long {
    return seconds * 1000
}

fun minutesToMillis(minutes: Long): Long {
    // For example, 2 minutes become 120 seconds, then 120000 ms.
    return secondsToMillis(minutes * 60)
}
fun milliSecondsFromIsoString(isoString: String): Long {
    // A string without a trailing "Z" gets one appended, so it is read as UTC.
    return ISO8601Utils.parse(if (isoString.endsWith("Z")) isoString else isoString + "Z").time
}

fun parseIsoStringToDate(isoString: String): Date = ISO8601Utils.parse(isoString)

/**
 * The current weekday in English, upper case, e.g. "MONDAY".
 */
internal fun getDayOfTheWeek(): String =
    SimpleDateFormat("EEEE", Locale.ENGLISH).format(Date()).uppercase(Locale.ENGLISH)

/**
 * The part of the day for the current local hour: MORNING 5-11, AFTERNOON 12-16, EVENING 17-20,
 * NIGHT otherwise.
 */
internal fun getTimeOfTheDay(): String {
    return when (Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) {
        in 5..11 -> "MORNING"
        in 12..16 -> "AFTERNOON"
        in 17..20 -> "EVENING"
        else -> "NIGHT"
    }
}
