/*
 * Connects a loaded fullscreen ad's show lifecycle to two audiences: an internal AdStateNotifier
 * and the publisher's listener. Each callback fetches the current RetrievedAd from a supplier.
 * Most callbacks update the state notifier synchronously, then post the publisher callback and a
 * debug log onto the UI executor. The two nested abstract bridges split interstitial from rewarded
 * ads, and the rewarded one narrows the listener type and adds the reward callback.
 */
package io.privonor.wave.dsp.ads

import io.privonor.wave.AdCustomEvent
import io.privonor.wave.AdEvent
import io.privonor.wave.AdListenerHost.AdLoadListener
import io.privonor.wave.AdListenerHost.AdShowListener
import io.privonor.wave.AdShowError
import io.privonor.wave.AdStateNotifier
import io.privonor.wave.Logger2
import io.privonor.wave.ad.RetrievedAd
import io.privonor.wave.threading.uiExecutor
import io.privonor.wave.toLogPairs

/**
 * Sealed, so the interstitial and rewarded bridges below are the only direct subclasses allowed.
 * The ad is read through a supplier on each call rather than stored.
 */
internal sealed class FullscreenAdBridge(
    protected val retrievedAdProvider: () -> RetrievedAd,
    protected val stateNotifier: AdStateNotifier,
    protected open val listener: PrivonorAdsFullscreenAdListener,
) : AdShowListener {

    /**
     * Custom events go only to the state notifier, wrapped with the current ad, and no publisher
     * callback is posted.
     */
    override fun onAdEvent(event: AdCustomEvent) {
        stateNotifier.notifyAdEvent(
            AdEvent(
                retrievedAdProvider(),
                event.name,
                event.payload,
                event.extra,
            ),
        )
    }

    override fun notifyDisplayed() {
        // The ad is read once so that the state notification and the posted callback refer to the
        // same RetrievedAd.
        val loadedAd = retrievedAdProvider()
        stateNotifier.notifyDisplayed(loadedAd)
        // The publisher listener runs on the UI executor, after the state notifier has already
        // been told synchronously.
        uiExecutor {
            Logger2.debug(
                Logger2.Category.AdState,
                Logger2.Category.Callback,
                "Calling display callback",
                *toLogPairs(loadedAd.response),
            )
            listener.onAdDisplayed()
        }
    }

    override fun notifyLoadedState() {
        stateNotifier.notifyLoaded(retrievedAdProvider())
    }

    override fun notifyHiddenState() {
        stateNotifier.notifyHidden(retrievedAdProvider())
    }

    /**
     * Only the publisher listener is told of the failure, wrapped as a ShowError. No state
     * notification is made here.
     */
    override fun onDisplayFailed(exception: AdShowError) {
        uiExecutor {
            Logger2.debug(
                Logger2.Category.AdState,
                Logger2.Category.Callback,
                "Calling display failure callback",
                *toLogPairs(retrievedAdProvider().response),
            )
            // The ad is read again inside the posted block, so it is fetched at the time the block
            // runs.
            listener.onAdDisplayFailed(PrivonorAdsAdDisplayFailureException.ShowError(exception))
        }
    }

    override fun notifyClicked() {
        val loadedAd = retrievedAdProvider()
        stateNotifier.notifyClicked(loadedAd)
        uiExecutor {
            Logger2.debug(
                Logger2.Category.AdState,
                Logger2.Category.Callback,
                "Calling click callback",
                *toLogPairs(loadedAd.response),
            )
            listener.onAdClicked()
        }
    }

    /**
     * Subclass hook, run synchronously inside onClose after the state notifier and before the
     * listener callback is posted.
     */
    abstract fun onCloseAd()

    /**
     * Order matters: the closed state is recorded first, then onCloseAd runs, then the publisher's
     * onAdClosed is posted to the UI thread.
     */
    override fun onClose() {
        val loadedAd = retrievedAdProvider()
        stateNotifier.notifyClosed(loadedAd)
        onCloseAd()
        uiExecutor {
            Logger2.debug(
                Logger2.Category.AdState,
                Logger2.Category.Callback,
                "Calling close callback",
                *toLogPairs(loadedAd.response),
            )
            listener.onAdClosed()
        }
    }

    internal abstract class InterstitialAdBridge(
        retrievedAdProvider: () -> RetrievedAd,
        stateNotifier: AdStateNotifier,
        listener: PrivonorAdsInterstitialAdListener,
    ) : FullscreenAdBridge(
        retrievedAdProvider,
        stateNotifier,
        listener,
    )

    internal abstract class RewardedAdBridge(
        retrievedAdProvider: () -> RetrievedAd,
        stateNotifier: AdStateNotifier,
        private val rewardedListener: PrivonorAdsRewardedAdListener,
    ) : FullscreenAdBridge(
        retrievedAdProvider,
        stateNotifier,
        rewardedListener,
    ),
        AdLoadListener {

        /**
         * Narrows the inherited listener to the rewarded type so that onUserRewarded can be
         * called, returning the same object that was passed to the base constructor.
         */
        override val listener: PrivonorAdsRewardedAdListener
            get() = rewardedListener

        override fun notifyRewarded() {
            val loadedAd = retrievedAdProvider()
            stateNotifier.notifyRewarded(loadedAd)
            uiExecutor {
                Logger2.debug(
                    Logger2.Category.AdState,
                    Logger2.Category.Callback,
                    "Calling reward callback",
                    *toLogPairs(loadedAd.response),
                )
                // When the placement has no reward, the amount defaults to 0F and the currency to
                // an empty string, so the callback is still made.
                listener.onUserRewarded(
                    PrivonorAdsReward(
                        amount = loadedAd.response.placement.reward?.amount ?: 0F,
                        currency = loadedAd.response.placement.reward?.currency ?: "",
                    ),
                )
            }
        }
    }
}
