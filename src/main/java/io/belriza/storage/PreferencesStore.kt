/*
 * All three public functions run their work through allowingDiskIO. getSharedPreferences opens the
 * preferences file. withIO runs a block with the preferences as its receiver and returns the
 * block's result. getSharePrefWithIO opens the preferences and then runs the block, each step
 * under its own allowance.
 */
package io.belriza.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.StrictMode

/**
 * Opens and uses shared preferences with disk access allowed on the calling thread, so that a
 * strict mode policy of the host app does not flag the SDK's small preference reads and writes.
 */
internal object PreferencesStore {

    fun getSharedPreferences(context: Context, name: String, mode: Int): SharedPreferences =
        allowingDiskIO { context.getSharedPreferences(name, mode) }

    fun <T> withIO(preferences: SharedPreferences, block: SharedPreferences.() -> T): T =
        allowingDiskIO { preferences.block() }

    fun <T> getSharePrefWithIO(context: Context, name: String, mode: Int, block: SharedPreferences.() -> T): T =
        withIO(getSharedPreferences(context, name, mode), block)

    private inline fun <T> allowingDiskIO(block: () -> T): T {
        // Permits disk reads and writes until the old policy is put back.
        val oldPolicy = StrictMode.allowThreadDiskWrites()
        try {
            return block()
        } finally {
            // The old policy is restored in finally, so a block that throws still leaves the
            // thread's earlier policy in place.
            StrictMode.setThreadPolicy(oldPolicy)
        }
    }
}
