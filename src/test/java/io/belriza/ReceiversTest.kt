/*
 * Checks two broadcast receivers under Robolectric. BundleVersionReceiver reads the int "version"
 * from the "applike-bundleloader" preferences when it is built and again on each onReceive, and it
 * logs the value it read. ConnectivityReceiver registers itself with the context when it is built
 * and passes each connectivity change to its subscribers as a Boolean. It stops receiving once
 * shutdown unregisters it.
 */
package io.belriza

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun bundleVersionIsReadAtConstructionAndOnEachBroadcast() {
        val prefs = context.getSharedPreferences("applike-bundleloader", Context.MODE_PRIVATE)
        val logger = RecordingLogger()
        val receiver = BundleVersionReceiver(context, logger)
        // With no stored version the receiver reports -1.
        assertEquals(-1, receiver.bundleVersion)

        prefs.edit().putInt("version", 7).commit()
        // A new receiver sees 7 when it is built, while the earlier receiver still holds -1 until
        // it gets a broadcast.
        assertEquals(7, BundleVersionReceiver(context, logger).bundleVersion)

        prefs.edit().putInt("version", 8).commit()
        // An empty Intent is enough, because the receiver reads the preferences again rather than
        // the Intent's contents.
        receiver.onReceive(context, Intent())
        assertEquals(8, receiver.bundleVersion)
        // The new version is logged as the debug field "bundleVersion", in string form.
        assertEquals(mapOf("bundleVersion" to "8"), logger.debugFields.last())
    }

    @Test
    fun connectivityReceiverTellsSubscribersUntilShutdown() {
        val receiver = ConnectivityReceiver(context)
        val changes = mutableListOf<Boolean>()
        receiver.subscribe { changes.add(it) }
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java)!!)
        // sendBroadcast delivers on the main looper, so the looper is idled before anything is
        // asserted.
        fun broadcast() {
            context.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
            shadowOf(Looper.getMainLooper()).idle()
        }

        assertTrue(shadowOf(context).registeredReceivers.any { it.broadcastReceiver === receiver })
        // The first broadcast sees Robolectric's default active network and reports true. Once the
        // active network is cleared, the next broadcast reports false.
        broadcast()
        connectivity.setActiveNetworkInfo(null)
        broadcast()
        assertEquals(listOf(true, false), changes)

        receiver.shutdown()
        assertFalse(shadowOf(context).registeredReceivers.any { it.broadcastReceiver === receiver })
        // After shutdown the receiver is no longer registered, so this broadcast adds nothing.
        broadcast()
        assertEquals(2, changes.size)
    }
}
