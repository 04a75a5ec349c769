/*
 * Sets a window-insets listener that turns the system bars' insets into padding.
 */
package io.privonor.wave

import android.view.View

internal object ViewUtils {
    /**
     * Pads the view by the system bars' insets, so that its content stays clear of them.
     */
    fun applyInsets(view: View) {
        // This replaces any earlier listener and any padding the view had. The insets are returned
        // as they were given, so child views still see them.
        view.setOnApplyWindowInsetsListener { v, insets ->
            @Suppress("DEPRECATION")
            v.setPadding(
                insets.systemWindowInsetLeft,
                insets.systemWindowInsetTop,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom
            )
            insets
        }
    }
}
