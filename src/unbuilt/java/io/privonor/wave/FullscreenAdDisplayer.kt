/*
 * Opens a fullscreen ad found by id in the ads holder: it first subscribes the caller's listener
 * to the dispatcher's per-ad events, then starts the ad activity with the ad's id and view type as
 * extras. Both showAd overloads follow the same path and differ only in listener type, which
 * decides whether reward events are forwarded. If the id is not found, the failure is logged and
 * the listener gets UNAVAILABLE, and no activity is started.
 */
package io.privonor.wave

import android.content.Context
import android.content.Intent
import com.safedk.android.utils.Logger
import io.privonor.wave.Analytics.LogCategory
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.dsp.domain.fullscreen.show.ui.WaveAdViewActivity

class FullscreenAdDisplayer(
    private val context: Context,
    private val fullscreenAdsHolder: FullscreenAdsHolder,
    private val dspAdStateNotifier: AdEventDispatcher
) {
    fun showAd(
        id: String,
        listener: FullscreenAdListener.AdShowListener
    ) {
        val ad = fullscreenAdsHolder.findAd(id)
        // Listeners are registered before the activity starts, so they are already in place when
        // the activity begins raising events for this ad id.
        if (ad != null) {
            registerAdListeners(ad, listener)
            startAdActivity(ad)
        } else {
            Analytics.telemetryLogger.log(
                LogCategory.Show,
                "Failed to show ad due to unavailability on DSP side",
                LogParams.AdIdKey.ID to id
            )
            listener.onError(AdShowError.AdErrorCode.UNAVAILABLE)
        }
    }

    /**
     * Same flow as the overload above; passing an AdLoadListener is what makes registerAdListeners
     * also subscribe to rewards.
     */
    fun showAd(
        id: String,
        listener: FullscreenAdListener.AdLoadListener
    ) {
        val ad = fullscreenAdsHolder.findAd(id)
        if (ad != null) {
            registerAdListeners(ad, listener)
            startAdActivity(ad)
        } else {
            Analytics.telemetryLogger.log(
                LogCategory.Show,
                "Failed to show ad due to unavailability on DSP side",
                LogParams.AdIdKey.ID to id
            )
            listener.onError(AdShowError.AdErrorCode.UNAVAILABLE)
        }
    }

    /**
     * Every subscription is keyed by the ad id, and each callback logs a debug entry before it
     * calls the listener. Note the mapping: the dispatcher's show event calls onPause and its
     * complete event calls onResume.
     */
    private fun registerAdListeners(
        currentAd: FullscreenAd,
        listener: FullscreenAdListener,
    ) {
        dspAdStateNotifier.addShowListener(currentAd.id) {
            Analytics.telemetryLogger.debug(LogCategory.AdState, "Calling bidding service pause listener", *currentAd.logParams)
            listener.onPause()
        }

        dspAdStateNotifier.addCompleteListener(currentAd.id) {
            Analytics.telemetryLogger.debug(LogCategory.AdState, "Calling bidding service resume listener", *currentAd.logParams)
            listener.onResume()
        }

        dspAdStateNotifier.addImpressionListener(currentAd.id) {
            Analytics.telemetryLogger.debug(LogCategory.AdState, "Calling bidding service impression listener", *currentAd.logParams)
            listener.onImpression()
        }

        dspAdStateNotifier.addCloseListener(currentAd.id) {
            Analytics.telemetryLogger.debug(LogCategory.AdState, "Calling bidding service close listener", *currentAd.logParams)
            listener.onClose()
        }


        dspAdStateNotifier.addShowFailureListener(currentAd.id) {
            Analytics.telemetryLogger.debug(LogCategory.AdState, "Calling bidding service show failure listener", *currentAd.logParams)
            // The raw failure value is wrapped in AdShowError before it reaches the listener.
            listener.onError(AdShowError(it))
        }

        dspAdStateNotifier.addCustomEventListener(currentAd.id) {
            Analytics.telemetryLogger.debug(LogCategory.AdState, "Calling bidding service custom event listener", *currentAd.logParams)
            listener.onCustomEvent(it)
        }

        dspAdStateNotifier.addClickCallback(currentAd.id) {
            Analytics.telemetryLogger.debug(LogCategory.AdState, "Calling bidding service click listener", *currentAd.logParams)
            listener.onClick()
        }

        // Only AdLoadListener has onReward, so this smart cast decides which listeners get rewards
        // and also makes the call compile.
        if (listener is FullscreenAdListener.AdLoadListener) {
            dspAdStateNotifier.addRewardListener(currentAd.id) {
                Analytics.telemetryLogger.debug(LogCategory.AdState, "Calling bidding service reward listener", *currentAd.logParams)
                listener.onReward()
            }
        }
    }

    private fun startAdActivity(ad: FullscreenAd) {
        Analytics.telemetryLogger.debug(LogCategory.Show, "Starting ad Activity", *ad.logParams)

        val intent = Intent(context, WaveAdViewActivity::class.java).apply {
            // Android requires a new-task flag to start an activity from a context that is not an
            // Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The extra keys adId and adViewType are plain strings, and the view type is passed as
            // its enum name.
            putExtra("adId", ad.id)
            putExtra("adViewType", ad.viewType.name)
        }

        startActivityWithLogging(context, intent)
    }

    companion object {
        // Logs the call and starts the activity unless the intent is null
        @JvmStatic
        fun startActivityWithLogging(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
