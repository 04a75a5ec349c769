package io.privonor.wave

import android.app.Activity

/**
 * Delegates to ScreenshotUtils; it holds no state of its own.
 */
internal class ScreenshotCapturer {

    /**
     * Captures a screenshot of the given activity as a ByteArray.
     */
    fun captureScreenshot(activity: Activity): ByteArray {
        return ScreenshotUtils.capture(activity)
    }
}
