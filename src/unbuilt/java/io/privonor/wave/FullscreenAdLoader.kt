/*
 * Turns an ad response into a ready fullscreen ad and stores it. loadAd hands the response to
 * dispatchAd, which takes the MRAID path when response.isMRAID is set and the VAST path otherwise.
 * Each path builds a FullscreenAd from the response fields and reports through onSuccess or
 * onFailure. On success loadAd adds the ad to adsHolder before calling listener.onAdLoaded, so the
 * ad is already stored when the listener hears of it. removeAd drops a stored ad by id from the
 * same holder.
 */
package io.privonor.wave

import io.privonor.wave.api.ssp.service.v1.RequestAdResponse
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.dsp.domain.prepare
import io.privonor.wave.threading.cpuExecutor

internal class FullscreenAdLoader(
    private val adsHolder: FullscreenAdsHolder,
    private val mraidEngineProvider: MraidEngineProvider,
    private val vastProcessor: VastProcessor,
    private val videoConfigProvider: VideoConfigProvider
) {

    fun loadAd(
        id: String,
        response: RequestAdResponse,
        listener: AdLoadCallback
    ) {

        // Exceptions from either path reach the listener wrapped in AdError.
        dispatchAd(
            id,
            response,
            onSuccess = { ad ->
                adsHolder.add(ad)
                listener.onAdLoaded()
            },
            onFailure = { exception ->
                listener.onError(AdError(exception))
            }
        )

    }

    fun removeAd(id: String) {
        adsHolder.remove(id)
    }

    private fun loadMraid(
        id: String,
        response: RequestAdResponse,
        onSuccess: (FullscreenAd) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        // Each load gets its own engine, created for this ad id with the MRAID format.
        val engine = mraidEngineProvider.create(id, FullscreenAd.Format.MRAID)

        // The engine's loadAd is only called inside the createWebView callback, so the web view
        // exists before the HTML is loaded into it.
        engine.createWebView {
            // The timeout of 25_000 ms gives the creative 25 seconds to load.
            engine.loadAd(
                baseUrl = response.baseUrl,
                htmlData = response.adm,
                isTransparent = response.isTransparent,
                timeoutMs = 25_000,
                onSuccess = {
                    cpuExecutor {
                        // Both outcomes are passed to cpuExecutor instead of being run directly in
                        // the engine's callback.
                        onSuccess(
                            FullscreenAd.MRAID(
                                id = id,
                                type = response.type,
                                placementId = response.placement.id,
                                bidderName = response.bid_response.bidder.name,
                                auction = response.auction,
                                experiment = response.experiment,
                                segment = response.segments,
                                campaign = response.campaign,
                                test = response.test,
                                isRewardEligible = response.isRewardEligible,
                                customData = response.custom_data,
                                endCardUrl = response.endCardUrl,
                                completionTrackingUrl = response.completionTrackingUrl,
                                trackings = response.trackings,
                                adm = response.adm,
                                isTransparent = response.isTransparent,
                                uiOptions = response.uiOptions,
                                installPrompt = response.installPrompt,
                            )
                        )
                    }
                },
                onError = { e ->
                    cpuExecutor {
                        // The engine's exception is passed on unchanged, whereas the VAST path
                        // replaces any processor error with EmptyResult.
                        onFailure(e)
                    }
                })
        }
    }

    private fun loadVast(
        id: String,
        response: RequestAdResponse,
        onSuccess: (FullscreenAd) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        val globalConfig = videoConfigProvider.provide()
        // Only videoTimeout is taken from the response; every other setting comes from the global
        // config, which copy leaves unchanged.
        val customConfig = globalConfig.copy(
            videoTimeout = response.videoTimeout
        )

        // VAST markup is parsed from bid_response.adm, while the MRAID path loads response.adm as
        // HTML. On a processor error the original cause is dropped and EmptyResult is reported.
        vastProcessor.process(id, response.bid_response.adm, onSuccess = { vastModel ->
            if (customConfig.isEnabled) {
                // Only when the config is enabled is each orientation that has media prepared and
                // capped at maxDuration. A missing orientation is skipped.
                vastModel.orientedMedia.landscape?.let { media ->
                    media.prepare()
                    media.maxDuration = customConfig.maxDuration
                }
                vastModel.orientedMedia.portrait?.let { media ->
                    media.prepare()
                    media.maxDuration = customConfig.maxDuration
                }
            }
            onSuccess(
                FullscreenAd.Vast(
                    id = id,
                    type = response.type,
                    placementId = response.placement.id,
                    bidderName = response.bid_response.bidder.name,
                    auction = response.auction,
                    experiment = response.experiment,
                    segment = response.segments,
                    campaign = response.campaign,
                    test = response.test,
                    isRewardEligible = response.isRewardEligible,
                    endCardUrl = response.endCardUrl,
                    completionTrackingUrl = response.completionTrackingUrl,
                    customData = response.custom_data,
                    trackings = response.trackings,
                    adm = response.adm,
                    isTransparent = response.isTransparent,
                    uiOptions = response.uiOptions,
                    installPrompt = response.installPrompt,
                    parsedVast = vastModel,
                    videoConfig = customConfig
                )
            )
        }, onError = {
            onFailure(EmptyResult())
        })
    }

    /**
     * Exactly one of the two loaders runs per call, and the same callbacks are passed to it
     * unchanged.
     */
    private fun dispatchAd(
        id: String,
        response: RequestAdResponse,
        onSuccess: (FullscreenAd) -> Unit,
        onFailure: (Exception) -> Unit
    ) {
        if (response.isMRAID) {
            loadMraid(id, response, onSuccess, onFailure)
        } else {
            loadVast(id, response, onSuccess, onFailure)
        }
    }
}
