/*
 * Renders a bare activity whose whole content is one red view. It then checks that
 * ScreenshotCapturer returns encoded image bytes that decode to the decor view's size, with red at
 * the centre.
 */
package io.privonor.wave

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenshotCapturerTest {
    @Test
    fun capturesTheActivityWindowAsAnImage() {
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        val activity = controller.get()
        activity.setContentView(View(activity).apply { setBackgroundColor(Color.RED) })
        // The content view is set before visible(), so it is already in the hierarchy when
        // Robolectric attaches the window and lays out the decor view whose size is compared
        // below.
        controller.start().resume().visible()
        val decor = activity.window.decorView

        val bytes = ScreenshotCapturer().captureScreenshot(activity)
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(decor.width, image.width)
        assertEquals(decor.height, image.height)
        assertEquals(Color.RED, image.getPixel(image.width / 2, image.height / 2))
    }
}
