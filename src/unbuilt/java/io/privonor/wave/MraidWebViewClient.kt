/*
 * Handles WebView events for a fullscreen ad page, linking the page to the view model, the MRAID
 * holder and the OM session manager. When the page finishes loading, it starts an OM session for a
 * ready MRAID ad, injects the MRAID config and shows the ad. URL loads are never left to the
 * WebView: mraid-scheme URLs become bridge commands, and other URLs go to the view model as clicks
 * according to the playback state. Unsupported bridge methods are only logged.
 */
package io.privonor.wave

import android.net.Uri
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import io.privonor.wave.Analytics.LogCategory
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.threading.cpuExecutor
import io.privonor.wave.threading.uiExecutor

class MraidWebViewClient(
    private val viewModel: FullscreenAdViewModel,
    private val mraidEngine: MraidWebViewHolder,
    private val omPrivonor: OmSessionManager
) : WebViewEventListener {

    override fun onPageFinished(
        view: WebView,
        url: String?
    ) {
        Analytics.telemetryLogger.debug(LogCategory.WebView, "WebView custom client onPageFinished was called", *(viewModel.currentAd?.logParams ?: emptyArray()))

        // Starts the OM session for a ready MRAID ad once its web view exists
        cpuExecutor {
            viewModel.currentAd?.let {
                if (it.isReady && it is FullscreenAd.MRAID) {
                    val adView = mraidEngine.webView
                    if (adView != null) {
                        // The readiness check runs on the CPU executor, but the session is started
                        // on the UI executor because it works with the WebView.
                        uiExecutor {
                            omPrivonor.startSession(it.id, adView)
                        }
                    }
                }
            }
        }

        // The config is injected only after the page has finished loading, and before the ad is
        // shown.
        mraidEngine.injectMraidConfig()

        viewModel.showMraid()
        viewModel.markDismissed()

        // For a VAST ad, the MRAID engine is paused once the page has loaded.
        if (viewModel.currentAd is FullscreenAd.Vast) {
            mraidEngine.pauseIfNotPaused()
        }
    }

    override fun onHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse?
    ) {
        Analytics.telemetryLogger.debug(LogCategory.WebView, "WebView custom client onReceivedHttpError was called", *(viewModel.currentAd?.logParams ?: emptyArray()))
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // didCrash exists only from API 26 (O), so older devices report null instead of a crash
        // flag.
        viewModel.onWebViewCrashed(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) detail?.didCrash() else null)
        // Returning true tells the WebView that the loss was handled, so the app process is not
        // killed.
        return true
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        Analytics.telemetryLogger.debug(LogCategory.WebView, "WebView custom client shouldInterceptRequest was called", *(viewModel.currentAd?.logParams ?: emptyArray()))
        // Returning null lets the WebView load every request itself; this hook only logs.
        return null
    }

    override fun shouldOverrideUrl(
        view: WebView,
        uri: Uri?
    ): Boolean {
        uri?.let { handleUrlLoad(it) }
        // Always true, so the WebView never navigates on its own, even when the URI is null.
        return true
    }

    private fun handleUrlLoad(uri: Uri) {
        Analytics.telemetryLogger.debug(LogCategory.WebView, "WebView called for loading a url", *(viewModel.currentAd?.logParams ?: emptyArray()), LogParams.WebViewParams.URL to uri.toString())

        when (uri.scheme) {
            "mraid" -> routeMraidUrl(uri)
            else -> forwardAdSource(uri.toString())
        }
    }

    private fun forwardAdSource(s: String?) {
        // VAST passes the URL as a companion click, even when it is null; MRAID needs a non-null
        // URL; any other state drops it.
        when (viewModel.playbackState) {
            FullscreenAd.ViewType.VAST -> viewModel.handleCompanionClick(s)
            FullscreenAd.ViewType.MRAID -> s?.let { viewModel.handleClickUrl(it) }
            else -> Unit
        }
    }

    private fun routeMraidUrl(url: Uri) {
        val method = BridgeMethod.fromName(url.host)
        dispatchMraidCommand(method, url)
        // The method is injected back after dispatch for every command, including unsupported and
        // unknown ones.
        mraidEngine.injectMethod(method)
    }

    private fun dispatchMraidCommand(method: BridgeMethod, uri: Uri) {
        when (method) {
            BridgeMethod.CLOSE -> {
                Analytics.telemetryLogger.debug(LogCategory.WebView, "WebView called MRAID close method", *(viewModel.currentAd?.logParams ?: emptyArray()))
                viewModel.trackClose(listOf(uri.toString()))
                viewModel.closeAd()
            }
            BridgeMethod.OPEN -> {
                Analytics.telemetryLogger.debug(LogCategory.WebView, "WebView called MRAID open method", *(viewModel.currentAd?.logParams ?: emptyArray()), LogParams.WebViewParams.URL to uri.toString())
                viewModel.handleUri(uri)
            }
            BridgeMethod.EXPAND, BridgeMethod.RESIZE, BridgeMethod.PLAY_VIDEO, BridgeMethod.STORE_PICTURE, BridgeMethod.SET_ORIENTATION_PROPERTIES, BridgeMethod.UNKNOWN -> {
                Analytics.telemetryLogger.error(LogCategory.WebView, "Unsupported MRAID method was called", "Method" to uri.host, *(viewModel.currentAd?.logParams ?: emptyArray()))
            }

            else -> Unit
        }
    }
}
