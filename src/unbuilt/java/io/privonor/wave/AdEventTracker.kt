/*
 * Turns ad lifecycle signals into tracking traffic. start() registers listeners on
 * AdStateNotifier, and each listener goes through trackAdEvent. trackAdEvent first calls every
 * valid raw tracking URL over HttpCall, then builds a TrackRequest and sends it through
 * EventTrackerClient. buildTrackRequest maps the string event key to a TrackRequest.EventName and
 * parses the string extras map into typed click or show extras. Nothing is tracked until start()
 * has been called, and the started flag is the only state the tracker keeps.
 */
package io.privonor.wave

import android.webkit.URLUtil
import io.privonor.wave.ad.AdType
import io.privonor.wave.ad.TrackingInfo
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.api.shared.coordinate.v1.Coordinate
import io.privonor.wave.api.shared.orientation.v1.Orientation
import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import java.util.Locale

internal class AdEventTracker(
    private val eventClient: ErrorService,
    private val httpCall: HttpCall,
    private val trackingParameterProvider: TrackingParametersFactory,
    private val adStateNotifier: AdStateNotifier,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val headers: HeaderProvider
) {

    /**
     * Set on the first start() call so that a later call returns before registering the listeners
     * again.
     */
    private var started = false

    // Registers ad state listeners once and turns them into tracked ad events.
    fun start() {
        if (started) return
        started = true
        Analytics.debug(
            Analytics.LogCategory.Init,
            Analytics.LogCategory.Tracking,
            "Initializing event tracking"
        )

        // START is tracked only for fullscreen or banner ads, and other ad types are ignored.
        // Lifecycle listeners pass no URLs or extras, so only the gRPC request goes out.
        adStateNotifier.onAdStart {
            if (AdTypeResolver.isFullscreen(it.response) || AdTypeResolver.adType(it.response) == AdType.BANNER) {
                trackAdEvent("START", it.response, it.trackingInfo)
            }
        }

        // CLOSE is a click-extras event, so with an empty extras map it is sent with touch and
        // close coordinates (0, 0), location VIDEO and orientation PORTRAIT.
        adStateNotifier.onClose {
            if (AdTypeResolver.isFullscreen(it.response)) {
                trackAdEvent("CLOSE", it.response, it.trackingInfo)
            }
        }

        adStateNotifier.onRewardDelivered {
            trackAdEvent("REWARD_DELIVERED", it.response, it.trackingInfo)
        }

        adStateNotifier.onClick {
            if (AdTypeResolver.isFullscreen(it.response)) {
                trackAdEvent("CLICKTRACKING", it.response, it.trackingInfo)
            }
        }

        // Pause and resume are tracked only for banners. Close and click are tracked only for
        // fullscreen ads.
        adStateNotifier.onPause {
            if (AdTypeResolver.adType(it.response) == AdType.BANNER) {
                trackAdEvent("PAUSE", it.response, it.trackingInfo)
            }
        }
        adStateNotifier.onResume {
            if (AdTypeResolver.adType(it.response) == AdType.BANNER) {
                trackAdEvent("RESUME", it.response, it.trackingInfo)
            }
        }
        // COMPLETE, HIDE_BANNER and REWARD_DELIVERED have no ad-type filter and are tracked for
        // every ad that reports them.
        adStateNotifier.onAdComplete {
            trackAdEvent("COMPLETE", it.response, it.trackingInfo)
        }
        adStateNotifier.onCloseBanner {
            trackAdEvent("HIDE_BANNER", it.response, it.trackingInfo)
        }
        // Generic ad events carry their own event key, tracking URLs and extras, unlike the fixed
        // lifecycle events above.
        adStateNotifier.onAdEvent { this.handleEvent(it) }
    }

    /**
     * Returns the default when the value is null or does not parse. For example, "12.5" gives
     * 12.5f and "abc" gives 0f.
     */
    private fun parseFloatOrDefault(value: String?, default: Float = 0F): Float {
        return try {
            value?.toFloat() ?: default
        } catch (_: Exception) {
            default
        }
    }

    /**
     * A decimal string fails toInt and falls back to the default. For example, "1080" gives 1080
     * but "10.5" gives null.
     */
    private fun parseIntOrNull(value: String?, default: Int? = null): Int? {
        return try {
            value?.toInt() ?: default
        } catch (_: Exception) {
            default
        }
    }

    /**
     * Both dimensions must parse, otherwise no size is passed on. For example, width "1080" with a
     * missing height gives null.
     */
    private fun parseDeviceSize(extras: Map<String, String>): Size? {
        val width = parseIntOrNull(extras["EXTRA_DEVICE_WIDTH"])
        val height = parseIntOrNull(extras["EXTRA_DEVICE_HEIGHT"])
        return if (width != null && height != null) {
            Size(width, height)
        } else null
    }

    /**
     * The location name must equal an enum constant exactly, including case. Anything else, or a
     * missing key, falls back to VIDEO.
     */
    private fun parseShowExtras(extras: Map<String, String>): TrackRequest.Extras.Show {
        val location =
            extras["EXTRA_LOCATION"]?.let { name -> TrackRequest.Extras.Click.Location.values().firstOrNull { it.name == name } }
                ?: TrackRequest.Extras.Click.Location.VIDEO
        return TrackRequest.Extras.Show(location)
    }

    /**
     * Missing or malformed coordinates become 0 through parseFloatOrDefault.
     */
    private fun parseClickExtras(extras: Map<String, String>): TrackRequest.Extras.Click {
        val touchCoordinate = Coordinate(
            x = parseFloatOrDefault(extras["EXTRA_TOUCH_X"]),
            y = parseFloatOrDefault(extras["EXTRA_TOUCH_Y"])
        )
        val closeButtonCoordinate = Coordinate(
            x = parseFloatOrDefault(extras["EXTRA_CLOSE_X"]),
            y = parseFloatOrDefault(extras["EXTRA_CLOSE_Y"])
        )
        val location =
            extras["EXTRA_LOCATION"]?.let { name -> TrackRequest.Extras.Click.Location.values().firstOrNull { it.name == name } }
                ?: TrackRequest.Extras.Click.Location.VIDEO

        // The orientation name is matched exactly against Orientation constants and defaults to
        // PORTRAIT.
        val orientation =
            extras["EXTRA_ORIENTATION"]?.let { name -> Orientation.values().firstOrNull { it.name == name } }
                ?: Orientation.PORTRAIT

        return TrackRequest.Extras.Click(
            touchCoordinate = touchCoordinate,
            closeButtonCoordinate = closeButtonCoordinate,
            location = location,
            orientation = orientation
        )
    }

    /**
     * A null request means the event key was unknown, so nothing is sent. The outcome of the call
     * is only logged, and a failure is not retried.
     */
    private fun sendEventRequest(eventKey: String, adResult: RequestAdResponse, trackingInfo: TrackingInfo, trackingUrls: List<String>, extras: Map<String, String>) {
        val request = buildTrackRequest(eventKey, adResult, trackingInfo, trackingUrls, extras)
        if (request != null) {
            Analytics.debug(
                Analytics.LogCategory.Tracking,
                Analytics.LogCategory.Network,
                "Calling ad event GRPC request",
                LogKey.AdEventKey to eventKey,
                *adResult.toLogParams()
            )
            // Call options are built for each request, so the current headers from HeaderProvider
            // are used every time.
            EventTrackerClient.track(request, CallOptionsFactory.create(eventClient.reportError(), headers.provide()))
                .subscribe(
                    onSuccess = {
                        Analytics.info(
                            Analytics.LogCategory.Tracking,
                            Analytics.LogCategory.Network,
                            "Successfully sent ad event",
                            LogKey.AdEventKey to eventKey,
                            *adResult.toLogParams()
                        )
                    },
                    onError = {
                        Analytics.error(
                            Analytics.LogCategory.Tracking,
                            Analytics.LogCategory.Network,
                            "Failed to send ad event",
                            it,
                            LogKey.AdEventKey to eventKey,
                            *adResult.toLogParams()
                        )
                    }
                )
        }
    }

    /**
     * URLs are fired before the request is built, so they are still called when the event key is
     * unknown and the gRPC request is dropped.
     */
    private fun trackAdEvent(
        eventKey: String,
        adResult: RequestAdResponse,
        trackingInfo: TrackingInfo,
        trackingUrls: List<String> = emptyList(),
        extras: Map<String, String> = emptyMap()
    ) {
        Analytics.info(
            Analytics.LogCategory.Tracking,
            "Ad event tracking was triggered",
            LogKey.AdEventKey to eventKey,
            "TrackingUrls" to trackingUrls,
            *adResult.toLogParams(),
            LogKey.ExtrasKey to extras
        )
        fireTrackingUrls(trackingUrls)
        sendEventRequest(eventKey, adResult, trackingInfo, trackingUrls, extras)
    }

    // Calls every valid tracking URL directly; invalid ones are skipped.
    private fun fireTrackingUrls(trackingUrls: List<String>) {
        // Each URL that URLUtil accepts is executed with the device's current user agent, and
        // invalid URLs are skipped silently.
        trackingUrls.forEach { url ->
            if (URLUtil.isValidUrl(url)) {
                httpCall.execute(
                    trackingUrl = url,
                    userAgent = deviceInfoProvider.userAgent()
                )
            }
        }
    }

    private fun String.toEventName(): TrackRequest.EventName? {
        // Matching ignores case, and Locale.ROOT keeps the uppercasing independent of the device
        // locale. Some keys map to differently named constants: "first_quartile" gives
        // FIRST_QUARTILE, "MID_POINT" gives MIDPOINT, "CREATIVE_VIEW" gives CREATE_VIEW and
        // "CLICKTRACKING" gives CLICK. Unmatched keys give null.
        return when (this.uppercase(Locale.ROOT)) {
            "RESUME" -> TrackRequest.EventName.RESUME
            "REWIND" -> TrackRequest.EventName.REWIND
            "CREATIVE_VIEW" -> TrackRequest.EventName.CREATE_VIEW
            "FIRST_QUARTILE" -> TrackRequest.EventName.FIRST_QUARTILE
            "UNMUTE" -> TrackRequest.EventName.UNMUTE
            "ACCEPT_INVITATION" -> TrackRequest.EventName.ACCEPT_INVITATION
            "THIRD_QUARTILE" -> TrackRequest.EventName.THIRD_QUARTILE
            "MID_POINT" -> TrackRequest.EventName.MIDPOINT
            "LOOP" -> TrackRequest.EventName.LOOP
            "MUTE" -> TrackRequest.EventName.MUTE
            "SHOW" -> TrackRequest.EventName.SHOW
            "SKIP" -> TrackRequest.EventName.SKIP
            "HIDE_BANNER" -> TrackRequest.EventName.HIDE_BANNER
            "CLOSE" -> TrackRequest.EventName.CLOSE
            "CLICKTRACKING" -> TrackRequest.EventName.CLICK
            "PAUSE" -> TrackRequest.EventName.PAUSE
            "START" -> TrackRequest.EventName.START
            "COLLAPSE" -> TrackRequest.EventName.COLLAPSE
            "COMPLETE" -> TrackRequest.EventName.COMPLETE
            "REWARD_DELIVERED" -> TrackRequest.EventName.REWARD_DELIVERED
            "FULLSCREEN" -> TrackRequest.EventName.FULLSCREEN
            "IMPRESSION" -> TrackRequest.EventName.IMPRESSION
            "EXPAND" -> TrackRequest.EventName.EXPAND
            else -> null
        }
    }

    private fun buildTrackRequest(
        eventKey: String,
        adResult: RequestAdResponse,
        trackingInfo: TrackingInfo,
        trackingUrls: List<String>,
        extras: Map<String, String>
    ): TrackRequest? {
        // An unknown key is logged as an error, and the return inside run exits buildTrackRequest
        // with null.
        val eventName = eventKey.toEventName() ?: run {
            Analytics.error(
                Analytics.LogCategory.Tracking,
                "Unknown ad event was triggered",
                LogKey.AdEventKey to eventKey,
                *adResult.toLogParams()
            )
            return null
        }

        // The timestamp is taken when the request is built, after the tracking URLs have already
        // been fired.
        return TrackRequest(
            name = eventName,
            trackingUrls = trackingUrls,
            timestamp = Clock.now(),
            params = trackingParameterProvider.createFromAdResponse(
                adResult,
                trackingInfo,
                parseDeviceSize(extras)
            ),
            gdprRewardUpdate = adResult.placement.reward?.takeIf {
                // The reward amount is included only for REWARD_DELIVERED events on placements
                // with a reward. For example, an amount of 10 is sent as "10", and every other
                // case sends null.
                eventName == TrackRequest.EventName.REWARD_DELIVERED
            }?.amount?.toString(),
            // Click extras only for skip, close and click events, show extras only for show events.
            extras = TrackRequest.Extras(
                click = if (eventKey.uppercase(Locale.ROOT) in listOf(
                        "SKIP",
                        "CLOSE",
                        "CLICKTRACKING"
                    )
                ) {
                    parseClickExtras(extras)
                } else {
                    null
                },
                show = if (eventKey.uppercase(Locale.ROOT) in listOf("SHOW", "CREATIVE_VIEW")) {
                    // CREATIVE_VIEW receives show extras just like SHOW. Events outside both lists
                    // are sent with both click and show extras null.
                    parseShowExtras(extras)
                } else {
                    null
                }
            )
        )
    }

    /**
     * Unpacks an AdEvent into the same path the lifecycle listeners use, taking the response and
     * tracking info from the retrieved ad.
     */
    private fun handleEvent(event: AdEvent) {
        val eventKey = event.eventKey
        val adResult = event.retrievedAd.response
        val trackingUrls = event.trackingUrls

        trackAdEvent(eventKey, adResult, event.retrievedAd.trackingInfo, trackingUrls, event.extras)
    }
}
