/*
 * Loads the saved bundle loader state from a private preferences file into fields. It loads once
 * at construction and again on each broadcast it receives. Only bundleVersion can be read from
 * outside, and its setter is private.
 */
package io.belriza

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import io.belriza.storage.PreferencesStore

class BundleVersionReceiver(context: Context, private val logger: Logger) : BroadcastReceiver() {
    var isReady = false
    private var experiment: String? = null
    private var currentPath: String? = null
    private var currentHash: String? = null
    /**
     * Holds -1 until a stored "version" value is read, and getInt's default keeps it at -1 when
     * that key is absent.
     */
    var bundleVersion = -1
        private set
    private var appVersion = 0
    private var testGroup = 0

    override fun onReceive(context: Context, intent: Intent?) {
        // Reloads every field on each broadcast, whatever the intent holds, including a null
        // intent.
        loadBundleState(context)
    }

    private fun loadBundleState(context: Context) {
        PreferencesStore.getSharePrefWithIO(context, "applike-bundleloader", Context.MODE_PRIVATE) {
            experiment = getString("experiment", null)
            currentPath = getString("current_path", null)
            currentHash = getString("current_hash", null)
            bundleVersion = getInt("version", -1)
            appVersion = getInt("app_version", 0)
            testGroup = getInt("test_group", 0)
            logger.debug("Loaded bundle version", MapLoggerFieldsBuilder().with("bundleVersion", bundleVersion))
            return@getSharePrefWithIO null
        }
    }

    /**
     * Kotlin runs initializers in declaration order, so the defaults above are set first and this
     * load then overwrites them.
     */
    init {
        loadBundleState(context)
    }
}
