/*
 * Drives PreferenceTimeTracker with a clock the test controls and checks the
 * "belriza-event-time-tracker" SharedPreferences file directly. Each entry is three
 * colon-separated numbers. The trace below shows them to be the creation time, the accumulated
 * running time and the start of the current run, which is 0 while stopped. onStart drops entries
 * that are expired or malformed, stamps the start time, and ignores repeats. onStop folds the
 * elapsed time into the total.
 */
package io.belriza

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceTimeTrackerTest {
    private val day = 86_400_000L
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("belriza-event-time-tracker", Context.MODE_PRIVATE)
    /**
     * The clock starts at day 100 so that now minus 31 days stays positive. The TimeSource reads
     * this var, so advancing now moves the tracker's clock.
     */
    private var now = 100 * day
    private val tracker = PreferenceTimeTracker(context, object : PreferenceTimeTracker.TimeSource {
        override fun now() = now
    })

    @Test
    fun startAndStopRewriteTheStoredEntries() {
        val created = now - 1_000
        // The seeded entries are one running entry, one older than 31 days, one with a non-numeric
        // field, one with too few fields and one that is not a string. commit writes them at once,
        // before the tracker reads them.
        prefs.edit()
            .putString("running", "$created:500:0")
            .putString("expired", "${now - 31 * day}:0:0")
            .putString("broken", "12:not-a-number:0")
            .putString("short", "12:0")
            .putInt("number", 3)
            .commit()

        tracker.onStart()
        // Only "running" survives, with the current time stamped into its third field.
        assertEquals(mapOf("running" to "$created:500:$now"), prefs.all)

        val startedAt = now
        now += 2_000
        // A second onStart during a run keeps the earlier start time instead of stamping it again.
        tracker.onStart()
        assertEquals(mapOf("running" to "$created:500:$startedAt"), prefs.all)

        tracker.onStop()
        // Stop adds now minus the start (2_000) to the stored 500, giving 2500, and resets the
        // start to 0.
        assertEquals(mapOf("running" to "$created:2500:0"), prefs.all)
        now += 5_000
        // A stop with no run in progress changes nothing, so the extra 5_000 ms are not counted.
        tracker.onStop()
        assertEquals(mapOf("running" to "$created:2500:0"), prefs.all)
    }
}
