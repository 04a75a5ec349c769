/*
 * Checks that AdNetworkAdapter calls requestAd only when the class named in its constructor can be
 * loaded, and checks the defaults of ImpressionData. The Adapter subclass counts its requests and
 * reports one impression synchronously through the callback.
 */
package io.privonor.wave

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdNetworkAdapterTest {
    private class Adapter(className: String) : AdNetworkAdapter(className) {
        var requests = 0
        override fun requestAd(callback: AdCallback) {
            requests++
            callback.onImpression(ImpressionData(network = "test"))
        }
    }

    private val callback = object : AdNetworkAdapter.AdCallback {
        val impressions = mutableListOf<ImpressionData>()
        override fun onImpression(impression: ImpressionData) { impressions.add(impression) }
        override fun onError(error: Exception) {}
        override fun onClose() {}
    }

    @Test
    fun loadsOnlyWhenTheNetworkSdkIsOnTheClassPath() {
        // java.lang.String is always on the class path, so this adapter counts as available. The
        // other class name cannot be loaded, so loadIfAvailable skips requestAd for it.
        val available = Adapter("java.lang.String")
        available.loadIfAvailable(callback)
        val missing = Adapter("com.example.ads.MissingSdk")
        missing.loadIfAvailable(callback)
        assertEquals(1, available.requests)
        assertEquals(0, missing.requests)
        assertEquals(1, callback.impressions.size)
        // The impression reported by the available adapter, with network "test", passes
        // isImpressionValid.
        assertTrue(available.isImpressionValid(callback.impressions[0]))
    }

    @Test
    fun impressionDataDefaults() {
        val before = System.currentTimeMillis()
        // time defaults to the moment of construction. Equality with a copy given only that time
        // shows that every other default is a fixed value.
        val data = ImpressionData()
        assertTrue(data.time in before..System.currentTimeMillis())
        assertEquals(ImpressionData(time = data.time), data)
        assertNull(data.placementType)
    }
}
