/*
 * Runs a fullscreen ad screen on top of CloseAction. It puts one touch listener on the close, skip
 * and install-prompt views and on the MRAID web view, and attaches the MRAID engine before the
 * base prepareShow runs. State changes show either the MRAID main page or the install-prompt end
 * card; any other state closes the ad. Touch-up points and screen and view rectangles are stored
 * on the view model, and the rectangles reach the page through injectMetrics once the web view has
 * a size.
 */
package io.privonor.wave

import android.graphics.Color
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.WebViewClient
import io.privonor.wave.Analytics.LogCategory
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.dsp.domain.fullscreen.UIOptions
import io.privonor.wave.dsp.domain.fullscreen.show.ui.adview.widget.CountDownView
import kotlin.time.Duration.Companion.seconds

internal open class FullscreenAdController(
    viewModel: FullscreenAdViewModel,
    binding: AdViewBinding,
    protected val mraidEngine: MraidWebViewHolder,
    protected val omPrivonor: OmSessionManager,
) : CloseAction(viewModel, binding), View.OnTouchListener {

    override fun attachListeners() {
        val listOfViews = listOf(
            binding.countdownClose,
            binding.skipVideo,
            binding.close,
            binding.installPrompt,
        )

        for (view in listOfViews) {
            view.setOnTouchListener(this)
        }

        // Posting delays this read until a later main-thread pass instead of reading the position
        // now, and it seeds touchUpPoint before any touch.
        binding.countdownClose.post {
            viewModel.touchUpPoint
                .set(binding.countdownClose.screenPosition())
        }

        // If no web view exists yet, no listener is set on it here.
        mraidEngine.getWebView()?.setOnTouchListener(this)
    }

    override fun prepareShow() {
        Analytics.debug(
            LogCategory.Show,
            "Preparing ad main page for show",
            *viewModel.currentAd?.logParams() ?: emptyArray(),
        )
        // A new client is built on each call and set before the engine is attached to the
        // container, and the base prepareShow runs only after both steps.
        val mraidClient = MraidWebViewClient(viewModel, mraidEngine, omPrivonor)
        mraidEngine.setClient(mraidClient)
        binding.adContainer.let {
            mraidEngine.attachTo(it)
        }

        super.prepareShow()
    }

    fun attachTouchListener(view: View?) {
        view?.setOnTouchListener(this)
    }

    /**
     * Only ACTION_UP is recorded. A CountDownView also stores its own screen position, and every
     * view stores the raw screen coordinates of the release.
     */
    override fun onTouch(view: View, event: MotionEvent?): Boolean {
        event?.let {
            if (it.actionMasked == MotionEvent.ACTION_UP) {
                if (view is CountDownView) {
                    viewModel.touchUpPoint
                        .set(view.screenPosition())
                }
                viewModel.setTouchPoint(
                    event.rawX,
                    event.rawY,
                )
            }
        }
        // Returning false leaves the event unconsumed, so the view's own handling still runs.
        return false
    }

    override fun onStateChanged(state: AdFormatType) {
        when (state) {
            is MraidFormat ->
                showMainPage()

            EndCardState ->
                showInstallPrompt()

            else ->
                viewModel.closeAd()
        }
    }

    private fun showMainPage() {
        Analytics.debug(
            LogCategory.Show,
            "Showing ad main page",
            *viewModel.currentAd?.logParams() ?: emptyArray(),
        )

        viewModel.updateState(MraidFormat)
        binding.mainContainer.setBackgroundColor(Color.WHITE)
        // The state and white background are already applied here, so a non-MRAID ad still gets
        // them but gets no close button from this method.
        val ad = viewModel.currentAd as? FullscreenAd.MRAID ?: return

        // The attached flag lets the notify and resume steps run only once, and a page that has
        // not finished loading is skipped.
        if (!mraidEngine.isClientAttached() && mraidEngine.isPageLoaded()) {
            mraidEngine.setClientAttached(true)
            mraidEngine.notifyClient()
            mraidEngine.resumeWebView()
        }

        // With no ui options, the button uses CLOSE behaviour after 10 seconds, which is 10000 ms.
        setupCloseButton(
            CloseType.CLOSE,
            ad.uiOptions?.video?.skipButton?.behavior ?: UIOptions.SkipButton.Behavior.CLOSE,
            ad.uiOptions?.video?.skipButton?.delayMillis ?: 10.seconds.inWholeMilliseconds,
        )
    }

    override fun measureViews() {
        val resources = viewModel.appContext.resources
        val metrics = resources.displayMetrics
        // The screen rectangle comes from the display metrics right away; the view rectangles
        // below wait for the web view to have a size.
        viewModel.displayInfo.updateRect("screen", 0, 0, metrics.widthPixels, metrics.heightPixels)

        mraidEngine.getWebView()?.let { webView ->
            webView.waitForLayout { _, _ ->
                val rootViewLoc = intArrayOf(0, 0)
                binding.mainContainer.getLocationOnScreen(rootViewLoc)
                viewModel.displayInfo.updateRect(
                    "root_view",
                    rootViewLoc[0],
                    rootViewLoc[1],
                    binding.mainContainer.width,
                    binding.mainContainer.height,
                )

                val defaultViewLoc = intArrayOf(0, 0)
                webView.getLocationOnScreen(defaultViewLoc)
                viewModel.displayInfo.updateRect(
                    "default_view",
                    defaultViewLoc[0],
                    defaultViewLoc[1],
                    webView.width,
                    webView.height,
                )

                // current_view starts as the same rectangle as default_view.
                viewModel.displayInfo.updateRect(
                    "current_view",
                    defaultViewLoc[0],
                    defaultViewLoc[1],
                    webView.width,
                    webView.height,
                )
                // Metrics are injected only after all four rectangles are set.
                mraidEngine.injectMetrics(viewModel.displayInfo)
            }
        }
    }

    override fun loadInstallPrompt(path: String, params: String) {
        Analytics.debug(
            LogCategory.InstallPrompt,
            "Preparing ad install prompt for show",
            *viewModel.currentAd?.logParams() ?: emptyArray(),
        )

        // The prompt loads while invisible and becomes visible only in showInstallPrompt.
        binding.installPrompt
            .invisible()

        binding.installPrompt
            .apply {
                settings.javaScriptEnabled = true
                isClickable = false
                settings.allowFileAccess = true
                isScrollContainer = false
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                setBackgroundColor(Color.TRANSPARENT)
                webViewClient = WebViewClient()
                webChromeClient = WebViewFactory.ChromeClient()
                // The page script reaches JsBridge under the name "Privonor".
                addJavascriptInterface(JsBridge(viewModel), "Privonor")
            }
            .loadUrl("file:///$path$params")
    }

    fun showInstallPrompt() {
        Analytics.debug(
            LogCategory.InstallPrompt,
            "Showing ad install prompt",
            *viewModel.currentAd?.logParams() ?: emptyArray(),
        )
        // The end-card state is set first, and the MRAID web view is paused so it stops behind the
        // card.
        viewModel.updateState(EndCardState)
        viewModel.onInstallPromptShown()
        (mraidEngine).pauseWebView()

        binding.installPrompt.show()
        binding.close.invisible()
        binding.skipVideo.invisible()
        (viewModel.currentAd as? FullscreenAd.Vast)?.let {
            // A VAST ad gets the black background even with no bitmap. The image is shown, and the
            // web view and video are hidden, only when a bitmap exists.
            binding.mainContainer.setBackgroundColor(Color.BLACK)
            viewModel.vastMedia?.getBitmap(viewModel.context)?.let { bitmap ->
                binding.adImageHolder.apply {
                    setImageBitmap(bitmap)
                    show()
                }

                mraidEngine.getWebView()?.hide()
                binding.videoContainer.hide()
            }
        }

        // The end card always closes after a fixed 5000 ms and ignores the ad's ui options.
        setupCloseButton(
            CloseType.CLOSE,
            UIOptions.SkipButton.Behavior.CLOSE,
            5.seconds.inWholeMilliseconds,
        )
    }

    /**
     * Only an MRAID state with isReported true leads to the end card; every other case yields
     * ClosedState.
     */
    override fun resolveState(currentState: AdFormatType): AdFormatType {
        return when (currentState) {
            is MraidFormat ->
                when (viewModel.isReported) {
                    true -> EndCardState
                    false -> ClosedState
                }

            else ->
                ClosedState
        }
    }

    // Runs the callback with the view's size now, or after the next layout pass if it has none yet.
    private fun View.waitForLayout(function: (View, DisplayMetrics) -> Unit) {
        val width = this.width
        val height = this.height

        val metrics = DisplayMetrics()

        // One positive side is enough to run at once, so a view that is 0 wide and 200 high gives
        // widthPixels 0.
        if (width > 0 || height > 0) {
            metrics.widthPixels = width
            metrics.heightPixels = height
            function.invoke(this, metrics)
            return
        }
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself first, so the callback fires on one pre-draw only,
                // and returning true lets that draw proceed.
                viewTreeObserver.removeOnPreDrawListener(this)
                val containerWidth = this@waitForLayout.width
                val containerHeight = this@waitForLayout.height

                metrics.widthPixels = containerWidth
                metrics.heightPixels = containerHeight
                function.invoke(this@waitForLayout, metrics)
                return true
            }
        })
    }
}
