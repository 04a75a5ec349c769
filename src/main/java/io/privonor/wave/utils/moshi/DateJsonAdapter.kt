/*
 * Moshi adapter storing a Date as epoch milliseconds in a string, e.g. "1000" to Date(1000);
 * non-numeric input throws NumberFormatException.
 */
package io.privonor.wave.utils.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.util.Date

internal class DateJsonAdapter {
    @FromJson
    fun fromJson(json: String): Date {
        return Date(json.toLong())
    }

    @ToJson
    fun toJson(date: Date): String {
        return date.time.toString()
    }
}
