/*
 * Models a full-screen ad as a sealed hierarchy over Ad with two concrete kinds, MRAID and Vast,
 * each of which passes its own fixed viewType up to the shared constructor. Impression tracking
 * runs as a chain: Vast.trackImpression calls FullscreenAd's version, which calls Ad's and then
 * the install prompt, and Vast then fires its own UI, media and companion trackers. The viewType
 * is also appended to the event pairs, and its "viewType" JSON field is what ViewTypeFactory reads
 * to pick the subclass when deserializing.
 */
package io.privonor.wave.dsp.domain.fullscreen

import io.privonor.wave.Ad
import com.squareup.moshi.JsonClass
import io.privonor.wave.EventKeys
import com.squareup.moshi.JsonAdapter
import io.privonor.wave.PolymorphicFactory
import io.privonor.wave.ad.AdType
import io.privonor.wave.dsp.domain.AdResponseExtraValue
import io.privonor.wave.dsp.domain.Auction
import io.privonor.wave.dsp.domain.Campaign
import io.privonor.wave.dsp.domain.Experiment
import io.privonor.wave.dsp.domain.TestUser
import io.privonor.wave.dsp.domain.Trackable
import io.privonor.wave.dsp.domain.fullscreen.vast.VastContent
import io.privonor.wave.dsp.domain.fullscreen.vast.VideoConfig

/**
 * Base entity for full screen ad.
 *
 * @property impressionTrackers List of impression trackers.
 * @property viewType Type of the view.
 * @property uiOptions Specifies custom UI options.
 * @property isVideoRewarded Whether the ad type is [AdType.VIDEO_REWARDED].
 */
sealed class FullscreenAd private constructor(
  id: String,
  type: AdType,
  placementId: String,
  bidderName: String,
  auction: Auction,
  experiment: Experiment,
  experiments: List<Experiment>?,
  campaign: Campaign,
  testUser: TestUser,
  isPrivonor: Boolean,
  responseExtras: Map<String, AdResponseExtraValue>?,
  privonorViewUrl: String?,
  privonorClickUrl: String?,
  payloadIdentifier: String,
  isOmEnabled: Boolean,
  val installPrompt: InstallPrompt?,
  val uiOptions: UIOptions?,
  val viewType: ViewType,
  val impressionTrackers: List<String>,
) : Ad(
    id,
    type,
    placementId,
    bidderName,
    auction,
    experiment,
    experiments,
    campaign,
    testUser,
    responseExtras,
    isPrivonor,
    privonorViewUrl,
    privonorClickUrl,
    payloadIdentifier,
    isOmEnabled,
  ) {

  /**
   * Computed once at construction from the type passed in, so it is true only for VIDEO_REWARDED
   * and false for every other AdType.
   */
  val isVideoRewarded = type == AdType.VIDEO_REWARDED

  /**
   * Base Ad tracking runs first, then the install prompt fires only when one was parsed; a null
   * prompt is skipped.
   */
  override fun trackImpression() {
    super.trackImpression()
    installPrompt?.track()
  }

  /**
   * Appends exactly one pair to the base pairs, so the result is one element longer than Ad's, and
   * its value is the enum itself, MRAID or VAST.
   */
  override fun getEventPairs(): Array<Pair<EventKeys, Any?>> {
    return super.getEventPairs() + arrayOf(EventKeys.AdTypeKey to viewType)
  }

  /**
   * Adds params to the url and ad id that are handed to Trackable; its own JSON adapter reads and
   * writes all three as required strings.
   */
  @JsonClass(generateAdapter = true)
  class InstallPrompt(adId: String, url: String, val params: String) : Trackable(url, adId)

  /**
   * Each constant name matches a subtype label registered in ViewTypeFactory.
   */
  enum class ViewType { MRAID, VAST }

  /**
   * Passes ViewType.MRAID up, so every instance reports MRAID whatever the input; it adds no
   * fields or behavior beyond the base.
   */
  @JsonClass(generateAdapter = true)
  class MRAID(
    id: String,
    type: AdType,
    placementId: String,
    bidderName: String,
    auction: Auction,
    experiment: Experiment,
    experiments: List<Experiment>?,
    campaign: Campaign,
    testUser: TestUser,
    isPrivonor: Boolean,
    responseExtras: Map<String, AdResponseExtraValue>?,
    privonorViewUrl: String?,
    privonorClickUrl: String?,
    impressionTrackers: List<String>,
    payloadIdentifier: String,
    isOmEnabled: Boolean,
    uiOptions: UIOptions?,
    installPrompt: InstallPrompt?,
  ) : FullscreenAd(
    id,
    type,
    placementId,
    bidderName,
    auction,
    experiment,
    experiments,
    campaign,
    testUser,
    isPrivonor,
    responseExtras,
    privonorViewUrl,
    privonorClickUrl,
    payloadIdentifier,
    isOmEnabled,
    installPrompt,
    uiOptions,
    ViewType.MRAID,
    impressionTrackers,
  )

  /**
   * @property vastContent VAST content.
   * @property videoConfig Video configuration.
   */
  @JsonClass(generateAdapter = true)
  class Vast(
    id: String,
    type: AdType,
    placementId: String,
    bidderName: String,
    auction: Auction,
    experiment: Experiment,
    experiments: List<Experiment>?,
    campaign: Campaign,
    testUser: TestUser,
    isPrivonor: Boolean,
    privonorViewUrl: String?,
    privonorClickUrl: String?,
    responseExtras: Map<String, AdResponseExtraValue>?,
    impressionTrackers: List<String>,
    payloadIdentifier: String,
    isOmEnabled: Boolean,
    uiOptions: UIOptions?,
    installPrompt: InstallPrompt?,
    val vastContent: VastContent,
    val videoConfig: VideoConfig,
  ) : FullscreenAd(
    id,
    type,
    placementId,
    bidderName,
    auction,
    experiment,
    experiments,
    campaign,
    testUser,
    isPrivonor,
    responseExtras,
    privonorViewUrl,
    privonorClickUrl,
    payloadIdentifier,
    isOmEnabled,
    installPrompt,
    uiOptions,
    ViewType.VAST,
    impressionTrackers,
  ) {

    // Base trackers (Ad, then the install prompt) fire before the install button, media and
    // companions, and every step uses safe calls, so absent optional parts are skipped rather than
    // failing.
    override fun trackImpression() {
      super.trackImpression()

      // Fires only when the whole chain uiOptions, video, installButton, trackable is non-null.
      uiOptions?.video?.installButton?.trackable?.track()
      // Portrait and landscape media are tracked independently, so a creative that has both
      // orientations fires two trackers.
      with(vastContent.media) {
        portrait?.track()
        landscape?.track()
      }
      // Only Static companions are tracked here; a companion of any other subtype casts to null
      // and is skipped.
      with(vastContent.companions) {
        (portrait as? VastContent.Companion.Static)?.trackable?.track()
        (landscape as? VastContent.Companion.Static)?.trackable?.track()
      }
    }
  }

  /**
   * The value of the "viewType" JSON field selects the subclass, "MRAID" for MRAID and "VAST" for
   * Vast.
   */
  object ViewTypeFactory {
    fun buildViewTypeFactory(): JsonAdapter.Factory = PolymorphicFactory
      .create(FullscreenAd::class.java, "viewType")
      .withSubtype(MRAID::class.java, "MRAID")
      .withSubtype(Vast::class.java, "VAST")
  }
}
