/*
 * Draws an activity's root view into a bitmap and returns it as PNG bytes.
 */
package io.privonor.wave

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.ByteArrayOutputStream

internal object ScreenshotUtils {
    /**
     * Draws the activity's window into a bitmap of its size and returns it as PNG bytes.
     */
    fun capture(activity: Activity): ByteArray {
        val view = activity.window.decorView.rootView
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw IllegalArgumentException.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return ByteArrayOutputStream().use {
            // PNG is lossless, so the quality value of 100 has no effect. use closes the stream
            // after its bytes are copied out.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
            it.toByteArray()
        }
    }
}
