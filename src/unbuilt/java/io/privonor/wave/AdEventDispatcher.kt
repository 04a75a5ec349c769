/*
 * Routes ad lifecycle events to callbacks registered either for one ad id or for every ad. Per-ad
 * callbacks live in maps from ad id to a list in registration order, and each list is created on
 * the first add for that id. Global callbacks live in insertion-ordered sets, so registering the
 * same lambda instance twice keeps only one copy. Most dispatch methods log through
 * Analytics.telemetryLogger first, then run the per-ad list and then any matching global set.
 * Closing an ad runs its close callbacks and then empties every per-ad list for that id.
 */
package io.privonor.wave

/**
 * Per-ad listeners are keyed by ad id and live until that ad closes. Global listeners are never
 * removed, and for reward, impression, click and custom events they run after the per-ad ones.
 */
internal class AdEventDispatcher {

    /**
     * LinkedHashSet keeps callbacks in registration order and ignores a lambda instance that is
     * already present.
     */
    private val globalImpressionListeners = LinkedHashSet<(Ad) -> Unit>()
    private val globalClickListeners = LinkedHashSet<(Ad) -> Unit>()
    private val globalCustomEventListeners = LinkedHashSet<(AdCustomEvent) -> Unit>()
    private val globalRewardListeners = LinkedHashSet<(Ad) -> Unit>()
    private val globalShowListeners = LinkedHashSet<(Ad) -> Unit>()
    /**
     * Keyed by ad id; an id with no entry simply gets no callbacks when an event fires.
     */
    private val showListeners = mutableMapOf<String, MutableList<(Ad) -> Unit>>()
    private val impressionListeners = mutableMapOf<String, MutableList<(Ad) -> Unit>>()
    private val completeListeners = mutableMapOf<String, MutableList<(Ad) -> Unit>>()
    private val clickListeners = mutableMapOf<String, MutableList<(Ad) -> Unit>>()
    private val closeListeners = mutableMapOf<String, MutableList<(Ad) -> Unit>>()
    private val rewardListeners = mutableMapOf<String, MutableList<(Ad) -> Unit>>()
    private val showFailureListeners =
        mutableMapOf<String, MutableList<(Exception) -> Unit>>()
    private val messageListeners =
        mutableMapOf<String, MutableList<(String?) -> Unit>>()
    private val customEventListeners =
        mutableMapOf<String, MutableList<(AdCustomEvent) -> Unit>>()

    fun addCloseListener(adId: String, callback: (Ad) -> Unit) =
        addListener(closeListeners, adId, callback)

    fun addCustomEventListener(adId: String, callback: (AdCustomEvent) -> Unit) =
        addListener(customEventListeners, adId, callback)

    fun addImpressionListener(adId: String, callback: (Ad) -> Unit) =
        addListener(impressionListeners, adId, callback)

    fun addShowListener(adId: String, callback: (Ad) -> Unit) =
        addListener(showListeners, adId, callback)

    fun addCompleteListener(adId: String, callback: (Ad) -> Unit) =
        addListener(completeListeners, adId, callback)

    fun addRewardListener(adId: String, callback: (Ad) -> Unit) =
        addListener(rewardListeners, adId, callback)

    fun addMessageListener(
        adId: String,
        callback: (message: String?) -> Unit
    ) = addListener(messageListeners, adId, callback)

    fun addShowFailureListener(adId: String, callback: (Exception) -> Unit) =
        addListener(showFailureListeners, adId, callback)

    fun addGlobalRewardListener(callback: (Ad) -> Unit) {
        globalRewardListeners.add(callback)
    }

    fun addGlobalShowListener(callback: (Ad) -> Unit) {
        globalShowListeners.add(callback)
    }

    fun addGlobalCustomEventListener(callback: (AdCustomEvent) -> Unit) {
        globalCustomEventListeners.add(callback)
    }

    fun addGlobalImpressionListener(callback: (Ad) -> Unit) {
        globalImpressionListeners.add(callback)
    }

    fun addGlobalClickListener(callback: (Ad) -> Unit) {
        globalClickListeners.add(callback)
    }

    fun addClickCallback(adId: String, callback: (Ad) -> Unit) =
        addListener(clickListeners, adId, callback)

    private fun <T> addListener(
        map: MutableMap<String, MutableList<T>>,
        adId: String,
        callback: T,
    ) {
        // Lists allow duplicates, so a callback added twice for the same id runs twice per event.
        map.getOrPut(adId) {
            mutableListOf()
        }.add(callback)
    }

    fun dispatchReward(ad: Ad) {
        Analytics.telemetryLogger.debug(Analytics.LogCategory.AdState, "Triggering ad reward",
            *ad.eventPairs()
        )
        // If no list exists for this ad id, only the global callbacks run.
        rewardListeners[ad.id]?.forEach { it.invoke(ad) }
        globalRewardListeners.forEach { it.invoke(ad) }
    }

    fun dispatchImpression(ad: Ad) {
        Analytics.telemetryLogger.info(Analytics.LogCategory.AdState, "Triggering impression",
            *ad.eventPairs()
        )
        impressionListeners[ad.id]?.forEach { it.invoke(ad) }
        globalImpressionListeners.forEach { it.invoke(ad) }
    }

    fun removeMessageListeners(adId: String) {
        // Removes the map entry itself, whereas clearListeners only empties the list and keeps the
        // key.
        messageListeners.remove(adId)
    }

    fun dispatchClose(ad: Ad) {
        Analytics.telemetryLogger.debug(Analytics.LogCategory.AdState, "Triggering ad close",
            *ad.eventPairs()
        )
        // Close callbacks run before clearing, so they still fire; global sets are not touched by
        // the clear.
        closeListeners[ad.id]?.forEach { it.invoke(ad) }
        clearListeners(ad.id)
    }

    private fun clearListeners(adId: String) {
        // After clearing, the keys remain, so a later add for the same id reuses the emptied list.
        showListeners[adId]?.clear()
        impressionListeners[adId]?.clear()
        completeListeners[adId]?.clear()
        clickListeners[adId]?.clear()
        closeListeners[adId]?.clear()
        rewardListeners[adId]?.clear()
        showFailureListeners[adId]?.clear()
        messageListeners[adId]?.clear()
        customEventListeners[adId]?.clear()
    }

    fun dispatchClick(ad: Ad) {
        Analytics.telemetryLogger.info(Analytics.LogCategory.AdState, "Triggering ad click",
            *ad.eventPairs()
        )
        clickListeners[ad.id]?.forEach { it.invoke(ad) }
        globalClickListeners.forEach { it.invoke(ad) }
    }

    fun dispatchCustomEvent(
        ad: Ad,
        trackingUrls: List<String> = emptyList(),
        label: String,
        extras: Map<String, Any?> = emptyMap()
    ) {
        // The log records the label, the tracking URLs, the ad's own pairs and the extras, in that
        // order.
        Analytics.telemetryLogger.debug(Analytics.LogCategory.AdState, "Triggering ad custom event",
            LogKey.AdEvent.key to label,
            "TrackingUrls" to trackingUrls,
            *ad.eventPairs(),
            LogKey.Extras.key to extras
        )
        // A single AdCustomEvent instance is built and passed to every per-ad and global listener.
        val customEvent = AdCustomEvent(
            ad,
            trackingUrls,
            label,
            extras
        )
        customEventListeners[ad.id]?.forEach { it.invoke(customEvent) }
        globalCustomEventListeners.forEach { it.invoke(customEvent) }
    }

    fun dispatchMessage(adId: String, message: String?) {
        // Message dispatch logs nothing and has no global listeners, only those for the given id.
        messageListeners[adId]?.forEach { it.invoke(message) }
    }

    fun dispatchShowFailure(adId: String, exception: Exception) {
        Analytics.telemetryLogger.debug(Analytics.LogCategory.AdState, "Triggering ad show failure",
            LogKey.AdId.key to adId
        )
        // A show failure reaches only callbacks for this id; no global failure listeners exist.
        showFailureListeners[adId]?.forEach { it.invoke(exception) }
    }
}
