package io.privonor.wave

/**
 * Ad network adapter with support for loading based on its SDK availability.
 *
 * This class helps to load some optional ad networks if their SDKs are available.
 */
abstract class AdNetworkAdapter(private val adNetworkBaseClassName: String) {


    /**
     * Loads an ad from the network and reports through [callback].
     */
    protected abstract fun requestAd(callback: AdCallback)

    /**
     * To check for valid impressions.
     */
    open fun isImpressionValid(impressionData: ImpressionData): Boolean {
        // By default every impression is accepted. Subclasses override this to reject impressions.
        return true
    }

    /**
     * Only load if the ad network's SDK is available on the classpath.
     */
    fun loadIfAvailable(callback: AdCallback) {
        // If the SDK class is missing, no ad is requested and the callback is never invoked.
        if (isSdkAvailable()) {
            requestAd(callback)
        }
    }


    private fun isSdkAvailable(): Boolean {
        return try {
            // Class.forName also initializes the class. Only ClassNotFoundException counts as
            // unavailable.
            Class.forName(adNetworkBaseClassName)
            true
        } catch (_: ClassNotFoundException) {
            false
        }
    }

    interface AdCallback {

        fun onImpression(impression: ImpressionData)
        fun onError(error: Exception)
        fun onClose()
    }
}
