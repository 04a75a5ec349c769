/*
 * Plays the video of a VAST fullscreen ad, then shows its companion page or an end card and
 * closes, as a small state machine on top of FullscreenAdController. resolveState picks the next
 * AdFormatType from the current one, and onStateChanged renders each state: TimeProvider for the
 * video, CompanionState, EndCardState and ClosedState. The view model's videoListener holds the
 * current state, and skip, completion and error paths all pass it through resolveState.
 * prepareShow wires the buttons before anything is shown. prepareCompanion loads the companion
 * ahead of time so that showCompanion can reveal it later.
 */
package io.privonor.wave

import android.graphics.Color
import android.view.View
import android.view.animation.AnimationUtils
import com.iab.omid.library.adjoeio.adsession.FriendlyObstructionPurpose
import io.privonor.wave.api.event_tracker.service.v1.TrackRequest
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.dsp.domain.fullscreen.UIOptions
import io.privonor.wave.dsp.domain.fullscreen.UIOptions.SkipButton
import io.privonor.wave.dsp.domain.fullscreen.UIOptions.Video.EndAction
import io.privonor.wave.dsp.domain.fullscreen.vast.VastContent
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.utils.media.VideoPlayer

internal class VastPresenter(
    viewModel: FullscreenAdViewModel,
    binding: AdViewBinding,
    mraidEngine: MraidWebViewHolder,
    omPrivonor: OmSessionManager
) : FullscreenAdController(viewModel, binding, mraidEngine, omPrivonor) {

    /**
     * Set only in showVastMainPage, and left null when there is no usable video or the builder
     * returns null. The skip handler and destroyVideo release it.
     */
    var player: VideoPlayer? = null
        private set

    /**
     * Pure mapping with no side effects, so the skip handler, destroyVideo and
     * onVideoPlaybackError can call it to ask where the ad goes next. Example: with a companion
     * and the end card disabled, TimeProvider gives CompanionState. With the end card enabled and
     * isReported() false, TimeProvider falls through to CompanionState's rule and gives
     * ClosedState.
     */
    override fun resolveState(currentState: AdFormatType): AdFormatType = when (currentState) {
        is TimeProvider -> {
            // The recursive call always ends after one step, because CompanionState never
            // recurses.
            if (viewModel.hasCompanion() && !hasEndCard()) CompanionState else resolveState(
                CompanionState
            )
        }

        CompanionState -> if (viewModel.isReported()) {
            EndCardState
        } else {
            ClosedState
        }

        // ClosedState maps to itself, so calling this again after the ad has closed is harmless.
        EndCardState, ClosedState -> ClosedState
    }

    override fun prepareShow() {
        Analytics.log(
            Analytics.LogCategory.Show,
            "Preparing ad main page for show",
            *(viewModel.currentAd?.logParams().orEmpty())
        )
        super.prepareShow()

        // Both buttons stay disabled here. The schedules set up later by scheduleClose decide when
        // they become usable.
        binding.closeButton.isEnabled = false
        binding.skipButton.isEnabled = false
        binding.skipButton.setOnClickListener {
            Analytics.log(
                Analytics.LogCategory.Show,
                "Video skip was clicked",
                *(viewModel.currentAd?.logParams().orEmpty())
            )
            Analytics.log(
                Analytics.LogCategory.Video,
                "Destroying video",
                *(viewModel.currentAd?.logParams().orEmpty())
            )
            // The player is released before the state changes, so the video stops even when the
            // next screen is a companion.
            player?.release()
            viewModel.onSkip()
            // videoListener still holds the state the skip was pressed in. When that state
            // resolves to ClosedState, the ad closes directly instead of going through
            // dispatchState.
            val nextState = resolveState(viewModel.videoListener)
            if (nextState == ClosedState) {
                viewModel.closeAd()
            } else {
                dispatchState(nextState)
            }
        }

        binding.muteButton.show()
        binding.muteButton.setOnClickListener {
            // The click flips the player's mute state, and the icon and the view model follow it.
            // With no player, nothing changes.
            player?.isMuted()?.not()?.let { isMuted ->
                player?.setMuted(isMuted)
                binding.muteButton.setImageResource(
                    if (isMuted) R.drawable.privonor_btn_unmute_white else R.drawable.privonor_btn_mute_24
                )
                viewModel.setMuted(isMuted)
            }
        }

        // The image holder stays unclickable during the video. showCompanion turns clicks on only
        // for a static companion.
        binding.adImageHolder.isClickable = false
        binding.videoInstallButtonContainer.setOnClickListener {
            Analytics.log(
                Analytics.LogCategory.Video,
                "Video install button was clicked",
                *(viewModel.currentAd?.logParams().orEmpty())
            )
            trackLocation(TrackRequest.Extras.Click.Location.INSTALL_BUTTON)
        }
    }

    override fun attachListeners() {
        super.attachListeners()
        // These three views send their touches to this presenter, in addition to whatever
        // super.attachListeners registered.
        listOf(
            binding.videoContainer,
            binding.adImageHolder,
            binding.videoInstallButtonContainer
        ).forEach { it.setOnTouchListener(this) }
    }

    /**
     * Each state shows its own screen. Those screens then reach the next state through the skip
     * button, onVideoDone or onVideoPlaybackError.
     */
    override fun onStateChanged(state: AdFormatType) {
        when (state) {
            is TimeProvider -> showVastMainPage()
            is CompanionState -> showCompanion()
            is EndCardState -> showInstallPrompt()
            is ClosedState -> {
                // While the video is still the current state, the state is marked closed first and
                // the close is scheduled with no delay. From any other state the ad closes at
                // once.
                if (viewModel.videoListener is TimeProvider) {
                    viewModel.setVideoListener(ClosedState)
                    scheduleClose(CloseAction.CloseType.CLOSE, SkipButton.SkipType.CLOSE, 0L)
                } else {
                    viewModel.closeAd()
                }
            }
        }
    }

    /**
     * Builds and starts the player and sets up the skip timer, install button and OM session. It
     * does nothing visible unless the current ad is FullscreenAd.Vast.
     */
    private fun showVastMainPage() {
        Analytics.log(
            Analytics.LogCategory.Show,
            "Showing ad main page",
            *(viewModel.currentAd?.logParams().orEmpty())
        )
        // Recorded before the player is built, so an immediate playback error resolves from the
        // video state.
        viewModel.setVideoListener(TimeProvider)
        (viewModel.currentAd as? FullscreenAd.Vast)?.let { ad ->

            binding.videoContainer.show()
            val video = viewModel.getVideoUriPair(ad.videoConfig.resource)

            if (video != null) {
                val (videoUri, _) = video
                // The colour literal does not fit in Int, so Kotlin types it as Long, and toInt
                // keeps its 32 bits. Quartile callbacks report progress to the view model in
                // order, and completion then goes on to onVideoDone.
                player = VideoPlayer.Builder(
                    playerType = ad.videoConfig.playerType,
                    context = viewModel.appContext,
                    container = binding.mainContainer
                ).setTint(0xFF635EFF.toInt())
                    .setAnalytics(Analytics)
                    .setErrorListener { onVideoPlaybackError(it) }
                    .setAutoPlay(true)
                    .apply {
                        // A start position is applied only when the config gives one. Otherwise
                        // the builder's default is used.
                        ad.videoConfig.startPosition?.let {
                            this.setStartPosition(it, false)
                        }
                    }.setBackgroundColor(Color.BLACK)
                    .setControls()
                    .setMuted(false)
                    .apply {
                        // Only the LOOP end action turns on looping. Each loop is reported through
                        // viewModel.onLoop.
                        if (ad.uiOptions?.video?.endAction == EndAction.LOOP) {
                            this.setLoop(true) {
                                viewModel.onLoop()
                            }
                        }
                    }.setOnClick {
                        Analytics.log(
                            Analytics.LogCategory.Video,
                            "Video was clicked",
                            *(viewModel.currentAd?.logParams().orEmpty())
                        )
                        trackLocation(TrackRequest.Extras.Click.Location.VIDEO)
                    }.setOnProgress { (progress, _) ->
                        viewModel.seekTo(progress)
                    }.setOnStart {
                        viewModel.onVideoProgress(VideoQuartile.START)
                    }.setOnFirstQuartile {
                        viewModel.onVideoProgress(VideoQuartile.FIRST_QUARTILE)
                    }.setOnMidpoint {
                        viewModel.onVideoProgress(VideoQuartile.HALF)
                    }.setOnThirdQuartile {
                        viewModel.onVideoProgress(VideoQuartile.THIRD_QUARTILE)
                    }.setOnComplete {
                        viewModel.onVideoProgress(VideoQuartile.COMPLETE)
                        onVideoDone()
                    }
                    .setScaleMode(ScaleMode.FIT)
                    .build()?.apply {
                        // prepare runs only when build returned a player. With autoplay on,
                        // playback starts after that.
                        prepare(videoUri.toString())
                    }
            }
            // no video resource, or the player could not be built
            if (video == null || player == null) {
                // Both failure cases go through the same error path as a playback failure, which
                // records the error and moves the state on.
                onVideoPlaybackError(Exception("No valid video was found."))
            }

            setupInstallButton(ad)

            // Rewarded videos get no skip schedule. Otherwise the skip button's type and delay
            // come from uiOptions, with defaults of SKIP and 10000 ms.
            if (!ad.isVideoRewarded) {
                scheduleClose(
                    CloseAction.CloseType.SKIP,
                    ad.uiOptions?.video?.skipButton?.type ?: SkipButton.SkipType.SKIP,
                    ad.uiOptions?.video?.skipButton?.duration ?: 10000L
                )
            }

            // The OM session covers the video container. Overlay controls from buildObstructions
            // are declared friendly so they do not count against viewability.
            if (ad.hasTracking) {
                omTracker.startSession(
                    ad.vastUrl,
                    AdFormat.NativeVideo,
                    binding.videoContainer,
                    ad.vastContent.trackers.orEmpty(),
                    buildObstructions(ad)
                )
            }
        }
    }

    /**
     * Loads the first valid companion before it is needed, keeping it invisible so that
     * showCompanion can reveal it. When there is no valid companion, it only logs.
     */
    fun prepareCompanion(ad: FullscreenAd.Vast) {
        viewModel.vastCompanion?.takeIf { it.isValid() }?.let { companion ->
            Analytics.log(
                Analytics.LogCategory.Companion,
                "Preparing vast ad companion for show",
                *(viewModel.currentAd?.logParams().orEmpty())
            )
            when (companion) {
                is VastContent.Companion.Static -> {
                    // The static image is loaded now but stays invisible. A click on it opens the
                    // ad's URL through the view model.
                    binding.adImageHolder.visibility = View.INVISIBLE
                    binding.adImageHolder.setImageURI(companion.resource.url)
                    binding.adImageHolder.setOnClickListener {
                        Analytics.log(
                            Analytics.LogCategory.Video,
                            "Video install button was clicked",
                            *(viewModel.currentAd?.logParams().orEmpty())
                        )
                        viewModel.openUrl()
                    }
                }

                is VastContent.Companion.IFrame -> {
                    // IFrame companions are not rendered
                }

                is VastContent.Companion.Html -> {
                    // The HTML companion loads into the MRAID web view. onAdReady sets the loaded
                    // flag that showCompanion checks, and keeps the view hidden until then.
                    mraidEngine.createWebView(
                        preload = false,
                        mraidWebViewClient = MraidWebViewClient(
                            viewModel = viewModel,
                            mraidEngine = mraidEngine,
                            omTracker = omTracker,
                        ),
                        configureWebView = {
                            addJavascriptInterface(
                                JsBridge(viewModel),
                                "Privonor"
                            )
                        },
                        callback = {
                            mraidEngine.attachTo(binding.adContainer)
                            mraidEngine.loadAd(
                                ad = companion.html,
                                fullscreenAdId = ad.adId,
                                hasTracking = ad.hasTracking,
                                videoProgress = ad.videoConfig.startPosition,
                                onAdReady = {
                                    viewModel.setLoaded(true)
                                    mraidEngine.webView?.visibility = View.INVISIBLE
                                    attachTouchListener(mraidEngine.webView)
                                },
                                onError = { }
                            )
                        },
                    )
                }
            }
        } ?: run {
            Analytics.log(
                Analytics.LogCategory.Companion,
                "Vast ad does not have avy companions",
                *(viewModel.currentAd?.logParams().orEmpty())
            )
        }
    }

    /**
     * Shows the companion prepared by prepareCompanion and then schedules the close button.
     */
    private fun showCompanion() {
        viewModel.setVideoListener(CompanionState)
        val ad = viewModel.currentAd as? FullscreenAd.Vast
        // An HTML companion counts only after its page has reported ready. Static ones need only
        // pass isValid.
        val companion = ad?.let { viewModel.vastCompanion }?.takeIf { c ->
            c.isValid() && ((c !is VastContent.Companion.Html) || viewModel.isLoaded())
        }
        // Without an ad or a usable companion, it hands over to transitionTo with the state just
        // stored, CompanionState.
        if (ad == null || companion == null) {
            transitionTo(viewModel.videoListener)
            return
        }
        Analytics.log(
            Analytics.LogCategory.Companion,
            "Showing vast ad companion",
            *(viewModel.currentAd?.logParams().orEmpty())
        )
        // Reported as soon as a usable companion exists, before any view is changed.
        viewModel.onEndCardShown()

        // The video controls and video container are hidden before the companion appears.
        hideControls()
        mraidEngine.isPaused = true
        mraidEngine.resumeWebView()
        // HTML companions get a white background and a web OM session. Static companions get a
        // display OM session on the image view.
        when (companion) {
            is VastContent.Companion.Html -> {
                mraidEngine.webView?.show()
                binding.mainContainer.setBackgroundColor(Color.WHITE)
                mraidEngine.webView?.onResume()
                if (ad.hasTracking) {
                    mraidEngine.webView?.let { omTracker.startWebSession(ad.vastUrl, it) }
                }
            }

            is VastContent.Companion.Static -> {
                binding.adImageHolder.show()
                binding.adImageHolder.isClickable = true
                if (ad.hasTracking) {
                    omTracker.startSession(
                        ad.vastUrl,
                        AdFormat.NativeDisplay,
                        binding.adImageHolder,
                        ad.vastContent.trackers.orEmpty()
                    )
                }
            }

            is VastContent.Companion.IFrame -> {
                // IFrame companions are not rendered
            }
        }

        // The close button defaults to CLOSE after 5000 ms unless the end card's skip button
        // settings override it.
        scheduleClose(
            closeType = CloseAction.CloseType.CLOSE,
            skipType = ad.uiOptions?.endCard?.skipButton?.type
                ?: SkipButton.SkipType.CLOSE,
            delay = ad.uiOptions?.endCard?.skipButton?.duration ?: 5000L
        )
    }

    private fun hideControls() {
        binding.muteButton.hide()
        binding.closeButton.hide()
        binding.skipButton.hide()
        binding.videoContainer.invisible()
        binding.videoInstallButtonContainer.hide()
    }

    /**
     * Called when the video completes. If uiOptions has a video section, its end action decides
     * what happens. Otherwise the video is destroyed straight away.
     */
    private fun onVideoDone() {
        val vast = viewModel.currentAd as? FullscreenAd.Vast
        vast?.uiOptions?.video?.let { video ->
            handleVideoEnd(video)
        }
            ?: destroyVideo()
    }

    /**
     * The player is released only when the next state is not ClosedState. Either way, transitionTo
     * receives the current videoListener.
     */
    private fun destroyVideo() {
        if (resolveState(viewModel.videoListener) !is ClosedState) {
            Analytics.log(
                Analytics.LogCategory.Video,
                "Destroying video",
                *(viewModel.currentAd?.logParams().orEmpty())
            )
            player?.release()
        }
        transitionTo(viewModel.videoListener)
    }

    private fun trackLocation(location: TrackRequest.Extras.Click.Location) {
        viewModel.trackClick(location)
    }

    private fun handleVideoEnd(video: UIOptions.Video) {
        // A missing end action counts as SKIP. LOOP and FREEZE keep the player and only bring up
        // the close control.
        when (video.endAction ?: EndAction.SKIP) {
            EndAction.LOOP, EndAction.FREEZE -> setupVideoClose(video)

            EndAction.SKIP -> destroyVideo()
        }
    }

    /**
     * A zero delay shows the close control right away. Its type defaults to SKIP.
     */
    private fun setupVideoClose(video: UIOptions.Video) {
        scheduleClose(
            CloseAction.CloseType.CLOSE,
            video.skipButton?.type ?: SkipButton.SkipType.SKIP,
            0
        )
    }

    /**
     * Returns null and does nothing when there is no current ad, so destroyVideo is skipped in
     * that case.
     */
    private fun onVideoPlaybackError(e: Exception): Unit? = viewModel.currentAd?.let { ad ->
        cpuExecutor {
            // The played flag is set to false only if nothing has been recorded yet. This work
            // runs on the CPU executor.
            if (ad.trackingInfo.videoPlayed == null) {
                ad.trackingInfo = ad.trackingInfo.copy(videoPlayed = false)
            }
        }
        // The flag tells the view model whether the ad will close after this error, computed from
        // the state before destroyVideo runs.
        viewModel.onVideoError(resolveState(viewModel.videoListener) is ClosedState, e)
        destroyVideo()
    }

    /**
     * The install button appears only when its config exists and is enabled. A null config counts
     * as disabled.
     */
    private fun setupInstallButton(vast: FullscreenAd.Vast) {
        // set install button if it exists
        (vast.uiOptions?.video?.installButton)?.let { prompt ->
            if (prompt.config?.isEnabled() ?: false) {
                // After the configured delay, the button appears with a slide-in animation.
                viewModel.viewScheduler.schedule(prompt.delay) {
                    binding.videoInstallButtonContainer.show()
                    binding.videoInstallButtonContainer.startAnimation(
                        AnimationUtils.loadAnimation(viewModel.appContext, R.anim.end_to_start_transition)
                    )
                }
            }
        }
    }

    /**
     * The mute button is always listed. The other controls are listed only when they can be shown.
     */
    private fun buildObstructions(vast: FullscreenAd.Vast): List<FriendlyObstruction> {
        val obstructions = mutableListOf(
            FriendlyObstruction(binding.muteButton, FriendlyObstructionPurpose.VIDEO_CONTROLS, "SoundControl"),
        )
        // With no companion and isReported() false, resolveState sends the video straight to
        // ClosedState, which is when the close button belongs to the video.
        if (!viewModel.hasCompanion() && !viewModel.isReported())
            obstructions.add(FriendlyObstruction(binding.closeButton, FriendlyObstructionPurpose.CLOSE_AD, "CloseAd"))
        // The skip button and its countdown exist only for non-rewarded videos, matching the skip
        // schedule in showVastMainPage.
        if (!vast.isVideoRewarded) {
            obstructions.add(FriendlyObstruction(binding.skipButton, FriendlyObstructionPurpose.CLOSE_AD, "SkipAd"))
            obstructions.add(FriendlyObstruction(binding.countdownClose, FriendlyObstructionPurpose.OTHER, "CountdownTimerView"))
        }

        return obstructions
    }

    /**
     * Returns false unless the current ad is Vast and its end card is enabled. resolveState uses
     * this to choose between the companion and the end card.
     */
    private fun hasEndCard(): Boolean =
        (viewModel.currentAd as? FullscreenAd.Vast)?.uiOptions?.endCard?.isEnabled() == true

    companion object
}
