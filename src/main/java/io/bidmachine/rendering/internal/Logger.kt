/*
 * Writes every message at debug level, using the Tag's name as the Android log tag.
 */
package io.bidmachine.rendering.internal

import android.util.Log
import io.bidmachine.util.Tag

internal object Logger {
    fun log(tag: Tag, message: String) {
        Log.d(tag.name, message)
    }
}
