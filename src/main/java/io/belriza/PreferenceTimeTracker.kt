/*
 * Keeps per-key elapsed-time records in a private SharedPreferences file, each stored as a
 * createdAt:accumulatedMillis:activeSince string. onStart and onStop flip an atomic started flag,
 * then rewrite every stored record to resume or pause its clock, so time accrues only while the
 * tracker is started. Each rewrite clears the file and writes back only records that parse and are
 * under thirty days old.
 */
package io.belriza

import android.content.Context
import android.content.SharedPreferences
import io.belriza.storage.PreferencesStore
import java.util.concurrent.atomic.AtomicBoolean

internal class PreferenceTimeTracker(context: Context, private val timeSource: TimeSource) : Lifecycle {

    interface TimeSource {
        fun now(): Long
    }

    private class SystemTimeSource : TimeSource {
        override fun now(): Long {
            return System.currentTimeMillis()
        }
    }

    /**
     * An activeSince of 0 marks a paused entry; otherwise it holds the time the current active
     * stretch began.
     */
    private class TimedEntry(private val key: String, timeSource: TimeSource) {
        private var createdAt: Long = timeSource.now()
        var accumulatedMillis: Long = 0L
        private var activeSince: Long = createdAt

        fun save(editor: SharedPreferences.Editor) {
            editor.putString(key, "${createdAt}:${accumulatedMillis}:${activeSince}")
        }

        fun pause(timeSource: TimeSource) {
            if (activeSince > 0) {
                // For example, activeSince 1000 and now 4000 add 3000 ms.
                accumulatedMillis = accumulatedMillis + (timeSource.now() - activeSince)
            }
            activeSince = 0L
        }

        fun resume(timeSource: TimeSource) {
            activeSince = timeSource.now()
        }

        fun isExpired(timeSource: TimeSource): Boolean {
            // True once createdAt is more than 30 days before now; accumulated time does not
            // extend an entry's life.
            return createdAt < timeSource.now() - EXPIRATION_TIME_MILLIS
        }

        companion object {
            fun parse(key: String, data: String, timeSource: TimeSource): TimedEntry {
                // Missing tokens or non-numeric values throw here, and updateEntries catches that
                // and drops the record.
                val tokens = data.split(":".toRegex(), 3).toTypedArray()
                val timedEntry = TimedEntry(key, timeSource)
                timedEntry.createdAt = tokens[0].toLong()
                timedEntry.accumulatedMillis = tokens[1].toLong()
                timedEntry.activeSince = tokens[2].toLong()
                return timedEntry
            }
        }
    }

    private val prefs = PreferencesStore.getSharedPreferences(
        context,
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    private val started = AtomicBoolean(false)

    private val entries: MutableMap<String, TimedEntry> = HashMap()

    internal constructor(context: Context) : this(context, SystemTimeSource())

    override fun onStart() {
        // getAndSet makes a repeated onStart a no-op until onStop runs.
        if (started.getAndSet(true)) return

        updateEntries { element, source -> element.resume(source) }
    }

    override fun onStop() {
        if (!started.getAndSet(false)) return

        updateEntries { element, source -> element.pause(source) }
    }

    private fun updateEntries(action: (TimedEntry, TimeSource) -> Unit) {
        PreferencesStore.withIO(prefs) {
            // The editor starts cleared, so every record not saved below, including non-string
            // values, is deleted on apply.
            val editor = edit().clear()

            for ((key, value) in all) {
                if (value !is String) continue

                try {
                    val entry = TimedEntry.parse(key, value, timeSource)
                    if (entry.isExpired(timeSource)) {
                        // entry is expired, ignore
                        continue
                    }

                    action.invoke(entry, timeSource)
                    entry.save(editor)
                } catch (e: Throwable) {
                    continue
                }
            }
            editor.apply()
        }
    }

    companion object {
        private const val PREFS_NAME = "belriza-event-time-tracker"
        private val EXPIRATION_TIME_MILLIS = 1000L * 60 * 60 * 24 * 30
    }
}
