/*
 * Drives one fullscreen ad screen, which is either a VAST video ad or an MRAID ad, looked up by
 * id. It turns playback, click and lifecycle callbacks into tracking events, impressions and click
 * or failure dispatches to the event dispatcher. It also feeds LiveData streams that the screen
 * observes. Construction registers a message listener, calls resetState and loads the ad on the
 * CPU executor, so currentAd stays null until that load finishes. Dispatcher calls and
 * tracking-info updates run on the CPU executor. The paused, impressionSent, looping and
 * videoStarted flags carry state between callbacks.
 */
package io.privonor.wave

import android.app.Application
import android.content.res.Configuration
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest.Extras.Click.Location
import io.privonor.wave.api.shared.orientation.v1.Orientation
import io.privonor.wave.dsp.domain.VideoResource
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.dsp.domain.fullscreen.vast.VastContent
import io.privonor.wave.dsp.domain.fullscreen.vast.VastEvent
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor
import java.util.concurrent.atomic.AtomicReference

/**
 * Playback control is delegated to playbackHolder. viewScheduler defaults to a new ViewScheduler
 * when none is passed in.
 */
internal class FullscreenAdViewModel(
    private val app: Application,
    private val adId: String,
    private val adsHolder: FullscreenAdsHolder,
    private val adStateNotifier: AdEventDispatcher,
    private val deviceInfoProvider: DeviceInfoProvider,
    val viewScheduler: ViewScheduler = ViewScheduler(),
    private val playbackHolder: FullscreenController,
) : AndroidViewModel(app),
    FullscreenController by playbackHolder,
    MessageCallback {

    /**
     * Read and set only by notifyImpression, so dispatchImpression happens at most once per view
     * model.
     */
    private var impressionSent = false
    var isLoaded = false

    var isReported = false

    /**
     * Stays true unless resolveVideoUri falls back to a remote URL. It is logged with video
     * errors.
     */
    private var cached = true

    // Blocks further clicks while a tracked click-through is being handled
    private var paused = false

    /**
     * Written by the fetchAd background task and read from UI callbacks. Every getter that reads
     * it returns early or gives null while it is still unset.
     */
    private val currentAd = AtomicReference<FullscreenAd?>()
    private val mutableAd: MutableLiveData<FullscreenAd> = MutableLiveData()
    val adLive: LiveData<FullscreenAd> = mutableAd

    private val urlMutable: MutableLiveData<String> = MutableLiveData()

    val urlLive: LiveData<String> = urlMutable
    private val closeMutable: MutableLiveData<Boolean?> = MutableLiveData()
    val closedLive: LiveData<Boolean?> = closeMutable
    private val dismissMutable: MutableLiveData<Boolean?> = MutableLiveData()
    val dismissLive = dismissMutable as LiveData<Boolean?>
    private val errorMutable: MutableLiveData<Boolean?> = MutableLiveData()

    val errorLive: LiveData<Boolean?> = errorMutable

    /**
     * Once onLoop sets this flag, nothing in this class clears it. Quartile events are ignored for
     * the rest of the view model's life.
     */
    private var looping = false

    /**
     * A lazy value keeps its first result, null included. Read vastMedia only after adLive has
     * emitted, or it stays null for good.
     */
    private val mediaLazy by lazy {
        (getCurrentAd() as? FullscreenAd.Vast)?.vastContent?.media?.resolve(screenSize)
    }

    private val companionLazy by lazy {
        (getCurrentAd() as? FullscreenAd.Vast)?.vastContent?.companion?.resolve(screenSize)
    }

    val vastMedia
        get() = mediaLazy

    val vastCompanion
        get() = companionLazy

    val hasCompanion: Boolean
        get() = vastCompanion != null

    private var videoStarted = false

    /**
     * Built on first access from the display density.
     */
    private val displayInfoLazy by lazy {
        MraidMetrics(app.resources.displayMetrics.density)
    }

    val displayInfo
        get() = displayInfoLazy

    /**
     * The listener is registered first so URLs dispatched for this id reach launchUrl. fetchAd
     * then fills currentAd asynchronously.
     */
    init {
        loadAd()
        resetState()
        fetchAd()
    }

    fun handleClickUrl(url: String) {
        sendClickTracking(null, emptyList(), url)
    }

    fun getCurrentAd(): FullscreenAd? {
        return currentAd.get()
    }

    private fun loadAd() {
        cpuExecutor {
            // A non-null URL opens in the screen. A null URL only clears the click lock, and it
            // hops to the UI executor because paused is read there.
            adStateNotifier.addMessageListener(adId) { url ->
                if (url != null) {
                    launchUrl(url)
                } else {
                    uiExecutor {
                        paused = false
                    }
                }
            }
        }
    }

    private fun fetchAd() {
        cpuExecutor {
            val ad = adsHolder.getAd(adId)
            if (ad != null) {
                currentAd.set(ad)
                // postValue is used because this runs off the main thread.
                mutableAd.postValue(ad)
            } else {
                Analytics.error(
                    Analytics.LogCategory.Show,
                    "Unable to get ad data with the provided id",
                    LogKey.AdIdKey to adId
                )
                val e = IllegalArgumentException("Unable to get ad data with the provided id")
                // The screen gets an error signal and the dispatcher gets a show failure for the
                // same missing ad.
                errorMutable.postValue(true)
                adStateNotifier.dispatchShowFailure(adId, e)
            }
        }
    }

    private fun launchUrl(url: String) {
        Analytics.info(
            Analytics.LogCategory.Show,
            "Launching url", *getCurrentAd()?.logParams().orEmpty(),
            LogKey.WebViewUrlKey to url
        )
        urlMutable.postValue(url)
    }

    fun reportCreationFailure(e: Exception) {
        cpuExecutor {
            adStateNotifier.dispatchShowFailure(adId, AdException("Activity creation failure", e))
        }
    }

    fun closeAd() {
        // Does nothing until the ad has loaded. Dismissal is dispatched only for ads that report
        // it, but the close signal is posted in either case.
        val ad = getCurrentAd() ?: return
        cpuExecutor {
            if (ad.reportsDismissal()) {
                adStateNotifier.dispatchDismissal(ad)
            }
            Analytics.info(Analytics.LogCategory.AdState, "Closing ad", *ad.logParams())
            closeMutable.postValue(true)
        }
    }

    fun trackClose(trackingUrls: List<String> = emptyList()) {
        val ad = getCurrentAd() ?: return
        sendAdEvent(ad, "CLOSE", buildClickParams(null), trackingUrls)
    }

    /**
     * Orientation comes from the current resources configuration. A null location falls back to
     * videoListener.location. For example, landscape with a null location gives
     * EXTRA_ORIENTATION=LANDSCAPE plus that state's location name.
     */
    private fun buildClickParams(location: Location?): Map<String, String> {
        val configuration = app.resources.configuration
        val orientation =
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) Orientation.LANDSCAPE else Orientation.PORTRAIT
        return mapOf(
            EXTRA_ORIENTATION to orientation.name,
            EXTRA_TOUCH_X to touchDownPoint.x.toString(),
            EXTRA_TOUCH_Y to touchDownPoint.y.toString(),
            EXTRA_CLOSE_X to touchUpPoint.x.toString(),
            EXTRA_CLOSE_Y to touchUpPoint.y.toString(),
            EXTRA_LOCATION to (location ?: videoListener.location).name
        )
    }

    fun trackClick(location: Location) {
        val vast = getCurrentAd() as? FullscreenAd.Vast ?: return
        val set = vast.vastContent.videoClicks.clickTrackings
        sendClickTracking(location, set.orEmpty().toList(), vast.vastContent.videoClicks.clickThrough)
    }

    /**
     * The log line runs before the ad and lock checks, so blocked clicks are still logged. For ads
     * that track click-through, the click URL is added to the tracking list instead of being
     * opened, and further clicks are blocked. The block lifts when the listener receives a null
     * URL or resumeAd runs. For example, list [a] with URL u sends [a, u] and opens nothing. When
     * the ad does not track click-through, the same call sends [a] and launches u.
     */
    private fun sendClickTracking(location: Location?, list: List<String>, clickUrl: String?) {
        Analytics.info(Analytics.LogCategory.Show, "Ad was clicked", *getCurrentAd()?.logParams().orEmpty())
        val ad = getCurrentAd() ?: return
        if (paused) return
        if (ad.tracksClickThrough()) {
            paused = true
        }

        cpuExecutor { adStateNotifier.dispatchClick(ad) }

        val map = buildClickParams(location)
        sendAdEvent(
            ad,
            "CLICKTRACKING",
            map,
            if (ad.tracksClickThrough()) list + listOfNotNull(clickUrl) else list
        )

        if (!ad.tracksClickThrough() && clickUrl != null) {
            launchUrl(clickUrl)
        }
    }

    fun handleUri(uri: Uri) {
        // When the URI has no url query parameter, the click is still tracked but nothing is
        // launched.
        sendClickTracking(null, emptyList(), parseQueryParameters(uri)["url"])
    }

    private fun sendAdEvent(
        ad: FullscreenAd,
        eventName: String,
        map: Map<String, String>,
        list: List<String>
    ) {
        // Device width and height are merged last, so they replace any keys of the same name in
        // map.
        val params = withDeviceParams(map)
        Analytics.info(Analytics.LogCategory.Show, "Ad custom event was triggered", *getCurrentAd()?.logParams().orEmpty())
        cpuExecutor {
            adStateNotifier.dispatchCustomEvent(ad, list, eventName, params)
        }
    }

    private val deviceParams: Map<String, String>
        get() {
            val size = screenSize
            return mapOf(
                EXTRA_DEVICE_WIDTH to size.width.toString(),
                EXTRA_DEVICE_HEIGHT to size.height.toString()
            )
        }

    private fun withDeviceParams(map: Map<String, String>): Map<String, String> {
        val result = map.toMutableMap()
        result.putAll(deviceParams)
        return result
    }

    val screenSize
        get() = deviceInfoProvider.screenSize

    /**
     * The message text is ignored. Every call counts as a click with no location and no URL.
     */
    override fun onMessage(message: String) {
        Analytics.info(Analytics.LogCategory.WebView, "OnClick method was called on js interface", *getCurrentAd()?.logParams().orEmpty())
        sendClickTracking(null, emptyList(), null)
    }

    fun setMuted(muted: Boolean) {
        val event = if (muted) {
            VastEvent.MUTE
        } else {
            VastEvent.UNMUTE
        }
        fireVastTrackers(event)
    }

    /**
     * Errors are always logged. The show failure and close happen only when closeOnError is set
     * and the video has not started yet. Errors after START leave the screen open.
     */
    fun onVideoError(closeOnError: Boolean, exception: Exception) {
        val vast = getCurrentAd() as? FullscreenAd.Vast ?: return
        Analytics.error(
            Analytics.LogCategory.Video,
            "Video playback error",
            exception,
            *getCurrentAd()?.logParams().orEmpty(),
            "isCached" to cached,
            "CurrentDuration" to position
        )
        if (!closeOnError || videoStarted) {
            return
        }

        cpuExecutor {
            adStateNotifier.dispatchShowFailure(vast.adId, exception)
            closeMutable.postValue(true)
        }
    }

    fun onVideoProgress(milestone: VideoQuartile) {
        Analytics.info(
            Analytics.LogCategory.Video,
            "Video playback event was triggered", *getCurrentAd()?.logParams().orEmpty(),
            LogKey.AdEventKey to milestone
        )

        if (looping) return

        // START also marks the video as played and sends SHOW and CREATIVE_VIEW. Each quartile
        // goes through fireVastEvent, which also counts the impression.
        when (milestone) {
            VideoQuartile.START -> onVideoStart()
            VideoQuartile.FIRST_QUARTILE -> fireVastEvent(VastEvent.FIRST_QUARTILE)
            VideoQuartile.HALF -> fireVastEvent(VastEvent.MID_POINT)
            VideoQuartile.THIRD_QUARTILE -> fireVastEvent(VastEvent.THIRD_QUARTILE)
            VideoQuartile.COMPLETE -> fireVastEvent(VastEvent.COMPLETE)
            else -> {}
        }
    }

    // Minimum time in milliseconds before the current screen may be left
    val minPlayTime
        get() = run {
            // Worked cases: an MRAID ad in MraidFormat gives 1000. A VAST ad whose resolved
            // companion is HTML, in CompanionState, gives 1000. Closed and end-card states, and
            // any mismatch, give 0.
            val ad = getCurrentAd() ?: return@run 0L

            when (videoListener) {
                MraidFormat -> if (ad is FullscreenAd.MRAID) 1000L else 0L
                ClosedState, EndCardState -> 0L
                CompanionState -> {
                    if (ad is FullscreenAd.Vast && vastCompanion is VastContent.Companion.Html) 1000L else 0L
                }
            }
        }

    fun onWebViewCrashed(crashed: Boolean?) {
        Analytics.error(
            Analytics.LogCategory.WebView,
            "WebView renderer was terminated", *getCurrentAd()?.logParams().orEmpty(),
            "Crashed" to crashed
        )
    }

    override fun onCleared() {
        // Pairs with the registration in loadAd, so the dispatcher keeps no listener for this id
        // after the screen goes away.
        adStateNotifier.removeMessageListeners(adId)
        super.onCleared()
    }

    fun setTouchPoint(x: Float, y: Float) {
        touchDownPoint.set(x, y)
    }

    /**
     * A local file is preferred and marks the ad as video-cached. With no local file and no
     * fallback allowed, it returns null. Otherwise the remote URL is parsed, and both cached and
     * the tracking info record that the video was not cached.
     */
    private fun resolveVideoUri(resource: VideoResource, allowRemoteFallback: Boolean): Uri? {
        val ad = getCurrentAd() ?: return null
        val uri = resource.localUri

        if (uri != null) {
            cpuExecutor { ad.trackingInfo = ad.trackingInfo.copy(videoCached = true) }
            return uri
        } else {
            Analytics.warn(
                Analytics.LogCategory.Video,
                Analytics.LogCategory.AdResource,
                "Video was not available locally", *getCurrentAd()?.logParams().orEmpty(),
                LogKey.WebViewUrlKey to resource.url
            )
            if (allowRemoteFallback) {
                Analytics.warn(
                    Analytics.LogCategory.Video,
                    Analytics.LogCategory.AdResource,
                    "Video was not available locally, falling back to url", *getCurrentAd()?.logParams().orEmpty(),
                    LogKey.WebViewUrlKey to resource.url
                )
                val parse = Uri.parse(resource.url)
                cached = false
                cpuExecutor { ad.trackingInfo = ad.trackingInfo.copy(videoCached = false) }
                return parse
            } else {

                return null
            }
        }
    }

    /**
     * Returns null when the ad has no resolved VAST media or no usable URI. Otherwise it pairs the
     * URI with the media details.
     */
    fun getVideoUriPair(allowRemoteFallback: Boolean): Pair<Uri, Any?>? {
        return vastMedia
            ?.let { media -> resolveVideoUri(media, allowRemoteFallback)?.let { uri -> Pair(uri, media.details) } }
    }

    fun getApp(): Application {
        return app
    }

    private fun notifyImpression() {
        val ad = getCurrentAd() ?: return
        if (!impressionSent) {
            // The flag is set before the dispatch is queued, so a repeat call that arrives before
            // the dispatch runs is still skipped.
            impressionSent = true
            cpuExecutor {
                adStateNotifier.dispatchImpression(ad)
            }
        }
    }

    fun handleCompanionClick(fallbackUrl: String? = null) {
        getCurrentAd() as? FullscreenAd.Vast ?: return
        val companion = vastCompanion ?: return

        // Going through a set drops duplicate tracking URLs. fallbackUrl is used only when the
        // companion has no click-through of its own.
        sendClickTracking(null, companion.clickTrackings.toMutableSet().toList(), companion.clickThrough ?: fallbackUrl)
    }

    fun pauseAd() {
        val ad = getCurrentAd() ?: return
        sendAdEvent(ad, "PAUSE", deviceParams, emptyList())
    }

    fun resumeAd() {
        val ad = getCurrentAd() ?: return
        // Resuming also lifts the click block set in sendClickTracking.
        paused = false
        sendAdEvent(ad, "RESUME", deviceParams, emptyList())
    }

    private fun onVideoStart() {
        val vast = getCurrentAd() as? FullscreenAd.Vast ?: return
        cpuExecutor { vast.trackingInfo = vast.trackingInfo.copy(videoPlayed = true) }

        fireVastEvent(VastEvent.START)

        sendAdEvent(
            vast, "SHOW",
            mapOf(
                EXTRA_LOCATION to "VIDEO"
            ),
            emptyList()
        )

        // CREATIVE_VIEW URLs come from the video's tracking events, while onEndCardShown uses the
        // companion's.
        val set = vast.vastContent.trackingEvents[VastEvent.CREATIVE_VIEW]
        sendAdEvent(
            vast, "CREATIVE_VIEW",
            mapOf(
                EXTRA_LOCATION to "VIDEO"
            ),
            set?.toList() ?: emptyList()
        )
        // Set last. From here on, onVideoError no longer closes the screen.
        this.videoStarted = true
    }

    fun onLoop() {
        val vast = getCurrentAd() as? FullscreenAd.Vast ?: return
        looping = true
        sendAdEvent(vast, "LOOP", emptyMap(), emptyList())
    }

    fun onEndCardShown() {
        val vast = getCurrentAd() as? FullscreenAd.Vast ?: return
        // The end card counts as an impression too, and notifyImpression keeps the count to one.
        notifyImpression()
        sendAdEvent(vast, "SHOW", mapOf(EXTRA_LOCATION to "ENDCARD"), emptyList())

        val list = vastCompanion
            ?.trackingEvents
            ?.get(VastEvent.CREATIVE_VIEW)
            ?.toList()
            ?: emptyList()
        sendAdEvent(
            vast, "CREATIVE_VIEW",
            mapOf(
                EXTRA_LOCATION to "ENDCARD"
            ),
            list
        )
    }

    fun onSkip() {
        fireVastTrackers(VastEvent.SKIP)
    }

    fun onInstallPromptShown() {
        val ad = getCurrentAd() ?: return
        notifyImpression()
        sendAdEvent(
            ad, "SHOW",
            mapOf(
                EXTRA_LOCATION to "INSTALL_PROMPT"
            ),
            emptyList()
        )
    }

    fun showMraid() {
        // Non-MRAID ads are ignored here. Their impressions come from video, end-card or
        // install-prompt callbacks.
        if (getCurrentAd() is FullscreenAd.MRAID) {
            onMraidShow()
        }
    }

    private fun onMraidShow() {
        val mraid = getCurrentAd() as? FullscreenAd.MRAID ?: return
        notifyImpression()
        sendAdEvent(mraid, "START", emptyMap(), emptyList())
        sendAdEvent(
            mraid, "SHOW",
            mapOf(
                EXTRA_LOCATION to "VIDEO"
            ),
            emptyList()
        )

        sendAdEvent(
            mraid, "CREATIVE_VIEW",
            mapOf(
                EXTRA_LOCATION to "VIDEO"
            ),
            emptyList()
        )
    }

    fun notifyAdEvent() {
        val ad = getCurrentAd() ?: return
        cpuExecutor { adStateNotifier.dispatchClose(ad) }
    }

    fun markDismissed() {
        // setValue must run on the main thread, unlike the postValue calls elsewhere.
        dismissMutable.value = true
    }

    /**
     * Sends the event under its enum name with that event's tracking URLs, or an empty list. It
     * does not count an impression, so mute, unmute and skip go through it directly.
     */
    private fun fireVastTrackers(event: VastEvent) {
        val vast = getCurrentAd() as? FullscreenAd.Vast ?: return
        val name = event.name
        val set = vast.vastContent.trackingEvents[event]
        sendAdEvent(vast, name, emptyMap(), set.orEmpty().toList())
    }

    /**
     * Progress events route through here so that the first one also records the impression.
     */
    private fun fireVastEvent(event: VastEvent) {
        getCurrentAd() as? FullscreenAd.Vast ?: return
        notifyImpression()
        fireVastTrackers(event)
    }

    companion object {
        private const val EXTRA_ORIENTATION = "EXTRA_ORIENTATION"
        private const val EXTRA_TOUCH_X = "EXTRA_TOUCH_X"
        private const val EXTRA_TOUCH_Y = "EXTRA_TOUCH_Y"
        private const val EXTRA_CLOSE_X = "EXTRA_CLOSE_X"
        private const val EXTRA_CLOSE_Y = "EXTRA_CLOSE_Y"
        private const val EXTRA_DEVICE_WIDTH = "EXTRA_DEVICE_WIDTH"
        private const val EXTRA_DEVICE_HEIGHT = "EXTRA_DEVICE_HEIGHT"
        private const val EXTRA_LOCATION = "EXTRA_LOCATION"
    }
}
