package io.privonor.wave

import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

internal object TimeUtils {

    val utcZone: TimeZone by lazy { TimeZone.getTimeZone("UTC") }

    private val defaultZone: TimeZone by lazy { TimeZone.getDefault() }

    fun now(): Long = System.currentTimeMillis()

    /**
     * Compares calendar days in UTC by default, not in the device zone.
     */
    fun isSameDayAsNow(time: Long, zone: TimeZone = utcZone): Boolean {
        return isSameDay(time, now(), zone)
    }

    fun isSameDay(time1: Long, time2: Long, timeZone: TimeZone): Boolean {
        val calendar1 = Calendar.getInstance(timeZone).apply { timeInMillis = time1 }
        val calendar2 = Calendar.getInstance(timeZone).apply { timeInMillis = time2 }

        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR) &&
            calendar1.get(Calendar.MONTH) == calendar2.get(Calendar.MONTH) &&
            calendar1.get(Calendar.DAY_OF_MONTH) == calendar2.get(Calendar.DAY_OF_MONTH)
    }

    /**
     * Parses a string representing a time of day in "HH:mm:ss.SSS" format
     * into milliseconds since midnight.
     *
     * @param timeString The string to parse (e.g., "04:00:00.000", "17:15:25.123", "05:00:00").
     *
     * @return The total number of milliseconds from midnight, or 0L if parsing fails.
     */
    fun parseTimeToMillis(timeString: String): Long {
        val parts = timeString.split(":")
        // Fewer than three colon parts gives 0, so "04:00" parses to 0.
        if (parts.size < 3) return 0L // not at least HH:mm:ss

        // HH
        val hours = parts[0].toLongOrNull() ?: return 0L
        // mm
        val minutes = parts[1].toLongOrNull() ?: return 0L

        val secondsAndMilliseconds = parts[2].split(".")
        // ss
        val seconds = secondsAndMilliseconds[0].toLongOrNull() ?: return 0L
        val milliseconds = if (secondsAndMilliseconds.size > 1) {
            // SSS
            secondsAndMilliseconds[1].take(3).padEnd(3, '0').toLongOrNull() ?: return 0L
        } else {
            0L
        }

        // "17:15:25.123" gives 61200000 + 900000 + 25000 + 123 = 62125123, and fields are not
        // range-checked, so "25:00:00" gives 90000000.
        return TimeUnit.HOURS.toMillis(hours) +
            TimeUnit.MINUTES.toMillis(minutes) +
            TimeUnit.SECONDS.toMillis(seconds) +
            milliseconds
    }
}
