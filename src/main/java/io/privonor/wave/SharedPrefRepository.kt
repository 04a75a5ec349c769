/*
 * A thin boolean store over one SharedPreferences instance.
 */
package io.privonor.wave

import android.content.SharedPreferences

/**
 * Reads and writes the SDK's flags in shared preferences.
 */
internal class SharedPrefRepository(private val preferences: SharedPreferences) {
    fun contains(key: String): Boolean = preferences.contains(key)

    fun getBoolean(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) {
        // apply updates the in-memory values at once, so a getBoolean right after sees the new
        // value while the disk write happens in the background.
        preferences.edit().putBoolean(key, value).apply()
    }
}
