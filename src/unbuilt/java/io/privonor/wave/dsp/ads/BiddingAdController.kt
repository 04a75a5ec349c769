/*
 * Runs bidding-based fullscreen ads: it hands out bid tokens, retrieves an ad response for a
 * caller's token, checks it against the requested type and placement, loads it through the loader
 * and later shows it. Loaded responses live in one concurrent map keyed by ad id. The load path
 * adds entries, while show and readiness checks remove them, so a load must succeed before show
 * finds an ad, and each stored ad can be taken for showing at most once. Token results, load
 * results and show failures reach listeners through uiExecutor, each after a debug log.
 */
package io.privonor.wave.dsp.ads

import android.content.Context
import com.squareup.wire.GrpcException
import io.privonor.wave.AdError
import io.privonor.wave.AdLoadCallback
import io.privonor.wave.AdResponseUtils
import io.privonor.wave.AdStateNotifier
import io.privonor.wave.AdTypeResolver
import io.privonor.wave.Analytics
import io.privonor.wave.BidTokenGenerator
import io.privonor.wave.BiddingAdRepository
import io.privonor.wave.ConnectionInfoProvider
import io.privonor.wave.EventKeys
import io.privonor.wave.FullscreenAdDisplayer
import io.privonor.wave.FullscreenAdLoader
import io.privonor.wave.FullscreenAdsHolder
import io.privonor.wave.TimeUtils
import io.privonor.wave.ad.AdType
import io.privonor.wave.ad.RetrievedAd
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.threading.uiExecutor
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds no state beyond the ad map; token generation, retrieval, loading, display, tracking
 * lookup, state updates and connectivity checks are all passed in.
 */
internal class BiddingAdController(
    private val context: Context,
    private val bidTokenGenerator: BidTokenGenerator,
    private val biddingAdRepository: BiddingAdRepository,
    private val adLoader: FullscreenAdLoader,
    private val adPresenter: FullscreenAdDisplayer,
    private val fullscreenAdsHolder: FullscreenAdsHolder,
    private val stateNotifier: AdStateNotifier,
    private val connectionInfoProvider: ConnectionInfoProvider,
) {

    /**
     * Ad id to response plus the time it was stored. Written only after a load succeeds, read and
     * removed by showFullscreenAd and isAdReady, which callers may run on threads other than the
     * loader callback's.
     */
    private val retrievedAds: ConcurrentHashMap<String, RetrievedAd> = ConcurrentHashMap()

    /**
     * The generator answers through a callback rather than a return value, so the token is
     * forwarded from inside it.
     */
    fun requestBiddingToken(listener: BiddingTokenListener) {
        bidTokenGenerator.generate { token ->
            deliverBidToken(listener, token)
        }
    }

    private fun deliverBidToken(
        listener: BiddingTokenListener,
        token: String
    ) {
        // The token is logged and passed to the listener on the UI executor, whatever thread the
        // generator called back on.
        uiExecutor {
            Analytics.telemetryLogger.logDebug(
                category = Analytics.LogCategory.BidToken,
                action = Analytics.LogCategory.Callback,
                message = "Calling bid token listener",
                EventKeys.BidTokenKey to token
            )
            listener.onTokenReady(token)
        }
    }

    fun loadInterstitialAd(
        adToken: String,
        placementId: String,
        listener: PrivonorAdsInterstitialAdLoadListener
    ) {
        // The success callback runs only after the ad is stored in retrievedAds, so isAdReady on
        // the delivered id answers true unless the entry has expired.
        retrieveAndLoadAd(
            adToken = adToken,
            adType = AdType.INTERSTITIAL,
            placementId = placementId,
            onAdIdCreated = { adId ->
                val ad = PrivonorAdsInterstitialAd(
                    id = adId,
                    placementId = placementId
                )
                uiExecutor {
                    Analytics.telemetryLogger.logDebug(
                        category = Analytics.LogCategory.Callback,
                        action = Analytics.LogCategory.Load,
                        message = "Calling load success listener",
                        EventKeys.PlacementTypeKey to AdType.INTERSTITIAL.toPlacementType(),
                        EventKeys.AdTokenKey to adToken,
                        EventKeys.PlacementIdKey to placementId,
                        EventKeys.AdIdKey to adId
                    )
                    listener.onAdLoaded(ad)
                }
            },
            onLoadFailed = createInterstitialLoadFailureHandler(adToken, placementId, listener)
        )
    }

    fun loadRewardedAd(
        adToken: String,
        placementId: String,
        listener: PrivonorAdsRewardedAdLoadListener
    ) {
        // Same flow as loadInterstitialAd, but it expects a VIDEO_REWARDED response and wraps the
        // id in a rewarded ad object.
        retrieveAndLoadAd(
            adToken = adToken,
            adType = AdType.VIDEO_REWARDED,
            placementId = placementId,
            onAdIdCreated = { adId ->
                val ad = PrivonorAdsRewardedAd(
                    id = adId,
                    placementId = placementId
                )
                uiExecutor {
                    Analytics.telemetryLogger.logDebug(
                        category = Analytics.LogCategory.Callback,
                        action = Analytics.LogCategory.Load,
                        message = "Calling load success listener",
                        EventKeys.PlacementTypeKey to AdType.VIDEO_REWARDED.toPlacementType(),
                        EventKeys.AdTokenKey to adToken,
                        EventKeys.PlacementIdKey to placementId,
                        EventKeys.AdIdKey to adId
                    )
                    listener.onAdLoaded(ad)
                }
            },
            onLoadFailed = createRewardedLoadFailureHandler(adToken, placementId, listener)
        )
    }

    /**
     * Shared pipeline: retrieve by token, validate type, then placement, then load. Each branch
     * ends in one call to onAdIdCreated or onLoadFailed; the callers hand in failure handlers that
     * hop to the UI executor themselves.
     */
    private fun retrieveAndLoadAd(
        adToken: String,
        adType: AdType,
        placementId: String,
        onAdIdCreated: (String) -> Unit,
        onLoadFailed: (PrivonorAdsAdLoadFailureException) -> Unit
    ) {
        // Durations are plain differences of now() readings. Example: start 1000, retrieved 1300,
        // loaded 1800 gives Duration 300, LoadTime 500 and TotalDuration 800.
        val retrieveStartTime = TimeUtils.instance.now()
        Analytics.telemetryLogger.logInfo(
            category = Analytics.LogCategory.Network,
            action = Analytics.LogCategory.Load,
            message = "Retrieving a new ad",
            EventKeys.PlacementTypeKey to adType.toPlacementType(),
            EventKeys.AdTokenKey to adToken,
            EventKeys.PlacementIdKey to placementId
        )
        biddingAdRepository.retrieveAd(adToken, onAvailable = { ad ->
            val retrieveEndTime = TimeUtils.instance.now()
            Analytics.telemetryLogger.logInfo(
                category = Analytics.LogCategory.Network,
                action = Analytics.LogCategory.Load,
                message = "Successfully retrieved a new ad",
                keysToValues = AdResponseUtils.logPairs(ad) +
                        ("ADM" to ad.bid_response.adm) +
                        (EventKeys.AdTypeKey to if (AdResponseUtils.isMraid(ad)) FullscreenAd.ViewType.MRAID else FullscreenAd.ViewType.VAST) +
                        (EventKeys.DurationKey to (retrieveEndTime - retrieveStartTime))
            )
            if (AdTypeResolver.resolve(ad) != adType) {
                // Type is checked before placement, so a response wrong in both reports
                // PlacementTypeMismatch. A rejected response is never loaded or stored.
                Analytics.telemetryLogger.logWarning(
                    category = Analytics.LogCategory.Load,
                    message = "Mismatch in ad type",
                    keysToValues = arrayOf(
                        "ExpectedValue" to adType.toPlacementType(),
                    ) + AdResponseUtils.logPairs(ad)
                )
                onLoadFailed(PrivonorAdsAdLoadFailureException.PlacementTypeMismatch())
            } else if (ad.placement.id != placementId) {
                // Reached only when the type matched; the response's placement id must equal the
                // requested one exactly.
                Analytics.telemetryLogger.logWarning(
                    category = Analytics.LogCategory.Load,
                    message = "Mismatch in ad placement id",
                    keysToValues = arrayOf(
                        "ExpectedValue" to placementId,
                    ) + AdResponseUtils.logPairs(ad)
                )
                onLoadFailed(PrivonorAdsAdLoadFailureException.PlacementIdMismatch())
            } else {
                Analytics.telemetryLogger.logInfo(
                    category = Analytics.LogCategory.Load,
                    message = "Loading a new ad",
                    keysToValues = AdResponseUtils.logPairs(ad)
                )
                // The loader gets the id derived from the response, the same id later used as the
                // map key and given to the success callback.
                adLoader.loadAd(AdResponseUtils.getAdId(ad), ad, object : AdLoadCallback {
                    override fun onLoadError(exception : AdError) {
                        // Loader errors are wrapped with the original AdError kept as the cause.
                        onLoadFailed(PrivonorAdsAdLoadFailureException.LoadError(exception = exception))
                    }

                    override fun onLoadSuccess() {
                        Analytics.telemetryLogger.logSuccess(
                            category = Analytics.LogCategory.Load,
                            message = "Successfully loaded a new ad",
                            keysToValues = AdResponseUtils.logPairs(ad) +
                                    ("LoadTime" to (TimeUtils.instance.now() - retrieveEndTime)) +
                                    (EventKeys.TotalDurationKey to (TimeUtils.instance.now() - retrieveStartTime))
                        )
                        // Storing before calling onAdIdCreated keeps the id showable by the time
                        // the caller hears of it; the stored time is taken after loading finished.
                        retrievedAds[AdResponseUtils.getAdId(ad)] = RetrievedAd(ad, TimeUtils.instance.now())
                        onAdIdCreated(AdResponseUtils.getAdId(ad))
                    }
                })
            }
        }, onError = { exception ->
            if (exception is GrpcException) {
                // gRPC failures are logged at info level and reported as RetrievalError carrying
                // the exception.
                Analytics.telemetryLogger.logInfo(
                    category = Analytics.LogCategory.Network,
                    action = Analytics.LogCategory.Load,
                    message = "Failed to retrieve ad",
                    throwable = exception,
                    EventKeys.PlacementTypeKey to adType.toPlacementType(),
                    EventKeys.AdTokenKey to adToken,
                    EventKeys.PlacementIdKey to placementId
                )
                onLoadFailed(PrivonorAdsAdLoadFailureException.RetrievalError(throwable = exception))
            } else if (exception is IOException) {
                // I/O failures log at warning level but surface as ConnectionError, which does not
                // carry the exception.
                Analytics.telemetryLogger.logWarning(
                    category = Analytics.LogCategory.Network,
                    action = Analytics.LogCategory.Load,
                    message = "Failed to retrieve ad",
                    throwable = exception,
                    EventKeys.PlacementTypeKey to adType.toPlacementType(),
                    EventKeys.AdTokenKey to adToken,
                    EventKeys.PlacementIdKey to placementId
                )
                onLoadFailed(PrivonorAdsAdLoadFailureException.ConnectionError())
            } else {
                // Any other failure is treated like a gRPC one: info log and RetrievalError with
                // the throwable.
                Analytics.telemetryLogger.logInfo(
                    category = Analytics.LogCategory.Network,
                    action = Analytics.LogCategory.Load,
                    message = "Failed to retrieve ad",
                    throwable = exception,
                    EventKeys.PlacementTypeKey to adType.toPlacementType(),
                    EventKeys.AdTokenKey to adToken,
                    EventKeys.PlacementIdKey to placementId
                )
                onLoadFailed(PrivonorAdsAdLoadFailureException.RetrievalError(throwable = exception))
            }
        })
    }

    /**
     * Every outcome is either a hand-off to a present method or one onAdDisplayFailed call; a null
     * listener means failures are dropped silently.
     */
    fun showFullscreenAd(
        id: String,
        adType: AdType,
        listener: PrivonorAdsFullscreenAdListener?
    ) {
        // Connectivity is checked before the map is touched, so an offline attempt leaves the ad
        // stored for a later try.
        if (!connectionInfoProvider.isConnected(context)) {
            Analytics.telemetryLogger.logDebug(
                category = Analytics.LogCategory.Show,
                message = "Show failed due to no internet connection",
                EventKeys.PlacementTypeKey to adType.toPlacementType(),
                EventKeys.AdIdKey to id
            )
            uiExecutor {
                Analytics.telemetryLogger.logDebug(
                    category = Analytics.LogCategory.Callback,
                    action = Analytics.LogCategory.Show,
                    message = "Calling show failure listener",
                    EventKeys.PlacementTypeKey to adType.toPlacementType(),
                    EventKeys.AdIdKey to id
                )
                listener?.onAdDisplayFailed(PrivonorAdsAdDisplayFailureException.ConnectionError())
            }
            return
        }

        // Removal comes first, so the entry is consumed even when the ad is expired or the
        // listener type does not match. Example: an INTERSTITIAL request with a rewarded listener
        // removes the ad and then reports NotAvailable.
        val retrievedAd = retrievedAds.remove(id)
        if (retrievedAd != null) {
            // Expired ads give AdExpired rather than NotAvailable, but only if isAdReady has not
            // already evicted them.
            if (retrievedAd.isExpired) {
                Analytics.telemetryLogger.logError(
                    category = Analytics.LogCategory.Show,
                    message = "Show failed due to ad expiry",
                    EventKeys.PlacementTypeKey to adType.toPlacementType(),
                    EventKeys.AdIdKey to id
                )
                uiExecutor {
                    Analytics.telemetryLogger.logDebug(
                        category = Analytics.LogCategory.Callback,
                        action = Analytics.LogCategory.Show,
                        message = "Calling show failure listener",
                        EventKeys.PlacementTypeKey to adType.toPlacementType(),
                        EventKeys.AdIdKey to id
                    )
                    listener?.onAdDisplayFailed(PrivonorAdsAdDisplayFailureException.AdExpired())
                }
                return
            }
            // Any type other than INTERSTITIAL takes the rewarded branch. A null listener fails
            // both is-checks and falls through.
            if (adType == AdType.INTERSTITIAL) {
                if (listener is PrivonorAdsInterstitialAdListener) {
                    presentInterstitialAd(retrievedAd, listener)
                    return
                }
            } else {
                if (listener is PrivonorAdsRewardedAdListener) {
                    presentRewardedAd(retrievedAd, listener)
                    return
                }
            }
        }
        // Reached for unknown or already shown ids and for listener types that do not match
        // adType.
        uiExecutor {
            Analytics.telemetryLogger.logWarning(
                category = Analytics.LogCategory.Show,
                action = Analytics.LogCategory.Callback,
                message = "Show failed due to unavailability",
                EventKeys.PlacementTypeKey to adType.toPlacementType(),
                EventKeys.AdIdKey to id
            )
            listener?.onAdDisplayFailed(PrivonorAdsAdDisplayFailureException.NotAvailable())
        }
    }

    /**
     * Does not consume a ready ad, but evicts an expired one; a later showFullscreenAd on that id
     * then reports NotAvailable instead of AdExpired.
     */
    fun isAdReady(id: String): Boolean {
        val ad = retrievedAds[id]
        return if (ad == null) {
            false
        } else if (ad.isExpired) {
            retrievedAds.remove(id)
            false
        } else {
            true
        }
    }

    private fun presentInterstitialAd(
        ad: RetrievedAd,
        listener: PrivonorAdsInterstitialAdListener
    ) {
        // The presenter is keyed by the serialized response. The bridge pulls the ad through
        // adRetriever when it needs it, so tracking info recorded in fullscreenAdsHolder after
        // this call is still picked up.
        adPresenter.showAd(
            ad.serializedResponse,
            object : InterstitialAdBridge(
                adRetriever = {
                    val trackingInfo = fullscreenAdsHolder.getAd(ad.serializedResponse)?.trackingInfo
                    if (trackingInfo != null) {
                        // copy leaves the captured RetrievedAd unchanged; the holder's tracking
                        // info wins only when present.
                        ad.copy(trackingInfo = trackingInfo)
                    } else {
                        ad
                    }
                },
                stateNotifier = stateNotifier,
                listener = listener
            ) {
                // Closing releases the loaded ad from the loader; the map entry was already
                // removed when show began.
                override fun onCloseAd() {
                    adLoader.removeAd(ad.serializedResponse)
                }
            }
        )
    }

    private fun presentRewardedAd(
        ad: RetrievedAd,
        listener: PrivonorAdsRewardedAdListener
    ) {
        // Mirrors presentInterstitialAd with the rewarded bridge and listener, including the
        // tracking lookup and removal on close.
        adPresenter.showAd(
            ad.serializedResponse,
            object : RewardedAdBridge(
                adRetriever = {
                    val trackingInfo = fullscreenAdsHolder.getAd(ad.serializedResponse)?.trackingInfo
                    if (trackingInfo != null) {
                        ad.copy(trackingInfo = trackingInfo)
                    } else {
                        ad
                    }
                },
                stateNotifier = stateNotifier,
                listener = listener
            ) {
                override fun onCloseAd() {
                    adLoader.removeAd(ad.serializedResponse)
                }
            }
        )
    }

    /**
     * Returns a lambda instead of calling the listener directly so retrieveAndLoadAd can stay
     * type-agnostic; the token and placement are captured only for logging.
     */
    private fun createInterstitialLoadFailureHandler(
        adToken: String,
        placementId: String,
        listener: PrivonorAdsInterstitialAdLoadListener
    ): (PrivonorAdsAdLoadFailureException) -> Unit = { exception ->
        uiExecutor {
            // The log and the listener call both run on the UI executor, so the failure reaches
            // the listener on the UI executor whatever thread produced it.
            Analytics.telemetryLogger.logDebug(
                category = Analytics.LogCategory.Callback,
                action = Analytics.LogCategory.Load,
                message = "Calling load failure listener",
                EventKeys.PlacementTypeKey to AdType.INTERSTITIAL.toPlacementType(),
                EventKeys.AdTokenKey to adToken,
                EventKeys.PlacementIdKey to placementId
            )
            listener.onAdLoadFailed(exception)
        }
    }

    /**
     * Same as the interstitial factory, but logs the VIDEO_REWARDED placement type and calls the
     * rewarded listener.
     */
    private fun createRewardedLoadFailureHandler(
        adToken: String,
        placementId: String,
        listener: PrivonorAdsRewardedAdLoadListener
    ): (PrivonorAdsAdLoadFailureException) -> Unit = { exception ->
        uiExecutor {
            Analytics.telemetryLogger.logDebug(
                category = Analytics.LogCategory.Callback,
                action = Analytics.LogCategory.Load,
                message = "Calling load failure listener",
                EventKeys.PlacementTypeKey to AdType.VIDEO_REWARDED.toPlacementType(),
                EventKeys.AdTokenKey to adToken,
                EventKeys.PlacementIdKey to placementId
            )
            listener.onAdLoadFailed(exception)
        }
    }
}
