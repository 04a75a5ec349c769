/*
 * A process-wide holder for an optional Logger, plus a small message builder that writes to the
 * Android log at info level.
 */
package io.privonor.wave

import android.util.Log

/**
 * Where the SDK's parts report what they do. Nothing is reported while no logger is set.
 */
internal object ErrorReporter {
    /**
     * Marked volatile so that a logger set on one thread is visible on other threads.
     */
    @Volatile
    var logger: Logger? = null

    /**
     * Writes messages to the Android log under the SDK's tag.
     */
    class Logger {
        fun message(text: String) = Message(text)
    }

    class Message(private val text: String) {
        private val tags = mutableListOf<AnalyticsTag>()
        private val extras = mutableMapOf<String, Any>()

        fun tag(tag: AnalyticsTag) = tags(tag)

        fun tags(vararg tags: AnalyticsTag) = apply { this.tags.addAll(tags) }

        fun extras(extras: Map<String, Any>) = apply { this.extras.putAll(extras) }

        fun log() {
            // Lists and maps are printed with toString, so
            // message("saved").tag(LogTags.utilsTag).log() writes "saved [Utils] {}".
            Log.i(LOG_TAG, "$text $tags $extras")
        }
    }

    private const val LOG_TAG = "Wave"
}
