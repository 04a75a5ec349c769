package io.privonor.wave

import android.content.Context
import android.view.ViewGroup
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.URLUtil
import android.widget.FrameLayout
import io.privonor.wave.dsp.domain.fullscreen.FullscreenAd
import io.privonor.wave.threading.ioExecutor
import io.privonor.wave.threading.uiExecutor
import java.io.IOException
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Owns at most one WebView for a single ad and tracks its load state in the flags below. loadAd
 * parses or downloads the html off the UI thread and loads it into the view on the UI thread.
 * onPageFinished then adds the MRAID bridge script if needed, sends the ready script and tells the
 * listener once. destroy clears every flag and releases the view.
 */
class MraidWebViewHolder(
    private val context: Context,
    private val jsProvider: OmInjector,
    private val adId: String,
    private val adType: FullscreenAd.ViewType,
) {
    /**
     * Built on first use, so no builder exists unless a script or resource is actually requested.
     */
    private val jsBuilder by lazy { MraidScriptBuilder() }
    var webView: WebView? = null
    /**
     * Only read by pauseIfNotPaused; this class never sets it, so callers must keep it current.
     */
    var paused = false
    /**
     * Set by onPageFinished and cleared only by reset; while true, loadAd ignores new calls.
     */
    var pageLoaded = false
        private set
    /**
     * Set when loadAd starts and cleared on every failure path or in onPageFinished, so only one
     * load runs at a time.
     */
    private var loading = false
    /**
     * True once mraid.js has been served by interceptMraidJs or the injection script has been
     * loaded by runWhenReady; only then is the ready script sent.
     */
    private var jsInjected = false
    /**
     * Remembers whether a non-null listener has already received onPageFinished, so a repeated
     * page-finished event does not notify it twice.
     */
    var clientAttached = false
    private var client: WebViewEventListener? = null
    /**
     * Cache of the injection script; empty means not built yet, and a null from the builder also
     * leaves it empty, so it is rebuilt on the next call.
     */
    private var wrapperUrl: String = ""


    /**
     * Returns the bundled MRAID script as the response body and marks the bridge as injected, so
     * runWhenReady will not load the injection script a second time.
     */
    fun interceptMraidJs(): WebResourceResponse {
        val response = WebResourceResponse(
            "text/javascript",
            "UTF-8", jsBuilder.openMraidResource(context)
        )
        jsInjected = true
        Analytics.telemetry.d(
            Analytics.LogCategory.WebView,
            "Intercepting the `mraid.js` file download",
            EventKeys.AdId to adId, EventKeys.AdType to adType,
        )
        return response
    }

    fun attachTo(view: ViewGroup) {
        // Does nothing without a WebView. Existing layout params are kept, and match-parent params
        // are only a fallback.
        webView?.apply {
            layoutParams = layoutParams ?: FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            (parent as? ViewGroup)?.removeView(this)
            view.addView(this, layoutParams)
        }
    }

    fun resumeWebView() {
        webView?.onResume()
    }

    fun pauseIfNotPaused() {
        if (!paused) {
            pauseWebView()
        }
    }

    /**
     * Flags are cleared first and the view is detached before WebView.destroy. Both references are
     * then nulled, so every later call becomes a no-op.
     */
    fun destroy() {
        reset()
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.removeAllViews()
            it.destroy()
        }
        client = null
        webView = null
    }

    /**
     * loadUrl with a javascript: URL runs the code in the current page. The prefix is added only
     * when it is missing, and empty scripts are skipped.
     */
    private fun loadScript(script: String) {
        webView?.apply {
            // This return leaves loadScript itself, because apply is inline.
            if (script.isEmpty()) return
            val js = if (script.startsWith("javascript:")) script else "javascript:$script"
            loadUrl(js)
        }
    }

    fun pauseWebView() {
        webView?.onPause()
    }

    /**
     * Passes a null URL, unlike the call made from onPageFinished.
     */
    fun notifyClient() {
        client?.onPageFinished(webView, null)
    }

    private fun reset() {
        loading = false
        pageLoaded = false
        clientAttached = false
        jsInjected = false
    }

    /**
     * Swaps the WebViewClient so that later page events reach the new listener; without a WebView,
     * the listener is only stored.
     */
    fun setClient(client: WebViewEventListener) {
        this.client = client
        webView?.webViewClient = MraidClient(client, this)
    }

    /**
     * Sends viewable=true, the DEFAULT state and all five supports flags as false, in that order.
     */
    fun injectMraidConfig() {
        loadScript(jsBuilder.buildViewableScript(true))
        loadScript(jsBuilder.buildStateScript(BridgeState.DEFAULT))
        loadScript(jsBuilder.buildSupportsScript(false, false, false, false, false))
    }

    private fun injectPendingJs() {
        if (jsInjected) loadScript(jsBuilder.buildReadyScript())
    }

    fun injectMethod(method: BridgeMethod) {
        loadScript(jsBuilder.buildMethodScript(method))
    }

    private fun extractRedirectUrl(content: String): String? {
        return when {
            content.contains(";") -> {
                val part = content.split(";").firstOrNull { it.contains("URL=", true) } ?: ""
                if (part.isNotEmpty()) part.replace("URL=", "", true).trim() else null
            }

            content.contains("URL=", true) -> {
                val part = content.replace("URL=", "", true).trim()
                part
            }

            else -> null
        }
    }

    /**
     * Matches any src that merely contains mraid.js, such as "js/mraid.js?v=2".
     */
    private fun hasMraidScript(document: Document): Boolean =
        document.getElementsByAttributeValueContaining(SRC_ATTR_KEY, MRAID_JS).isNotEmpty()

    /**
     * The action always runs synchronously. When the bridge is not yet injected, the injection
     * script is loaded first and jsInjected is set, even if that script came out empty.
     */
    private fun runWhenReady(action: () -> Unit) {
        if (!jsInjected) {
            if (wrapperUrl.isEmpty()) {
                wrapperUrl = jsBuilder.buildInjectionScript(context) ?: ""
            }
            loadScript(wrapperUrl)
            jsInjected = true
            action()
        } else {
            action()
        }
    }

    fun injectMetrics(metrics: MraidMetrics) {
        loadScript(jsBuilder.buildMetricsScript(metrics))
        loadScript(jsBuilder.buildMetricsEventScript(metrics))
    }

    fun onPageFinished(client: WebViewEventListener?, url: String?) {
        Analytics.telemetry.d(
            Analytics.LogCategory.WebView,
            "WebView onPageFinished was called",
            EventKeys.AdId to adId, EventKeys.AdType to adType,
        )
        // Clearing loading while pageLoaded stays true keeps loadAd blocked until reset.
        loading = false
        pageLoaded = true
        runWhenReady {
            injectPendingJs()
            val previous = clientAttached
            clientAttached = client != null
            // When no listener was attached before, a non-null listener is notified, and a null
            // listener makes the elvis branch pause the WebView instead.
            if (!previous) client?.onPageFinished(webView, url) ?: pauseWebView()
        }
    }

    /**
     * @param data ad html; a wrapper element in it points to the html to download instead
     */
    fun loadAd(
        data: String,
        identifier: String,
        injectOm: Boolean,
        maxWaitUntilLoaded: Long?,
        onSuccess: () -> Unit,
        onError: (AdException) -> Unit,
    ) =
        if (!pageLoaded && !loading) {
            // Clears flags left by a previous page so that onPageFinished and runWhenReady treat
            // this load as fresh; loading then blocks any second call until the page finishes or
            // the load fails.
            reset()
            loading = true
            // MRAID ads log under Load, every other view type under Show.
            val c =
                if (adType == FullscreenAd.ViewType.MRAID) Analytics.LogCategory.Load else Analytics.LogCategory.Show
            // Parsing and any download run off the UI thread. Each WebView call and callback is
            // posted back with uiExecutor, because WebView must be used from its UI thread.
            ioExecutor {
                Analytics.telemetry.d(
                    c,
                    Analytics.LogCategory.WebView,
                    "Parsing MRAID html",
                    EventKeys.AdId to adId,
                )
                try {
                    var doc = Jsoup.parse(data)
                    // The wrapper's content attribute carries the redirect; without a wrapper, the
                    // given html is used as is.
                    val wrapper = doc.getElementById(MRAID_WRAPPER_ID)
                    if (wrapper != null) {
                        val redirectUrl = extractRedirectUrl(wrapper.attr(CONTENT_ATTR_KEY)) ?: ""
                        // Only http and https URLs pass, so a missing URL (empty string) is
                        // rejected here.
                        if (!URLUtil.isNetworkUrl(redirectUrl)) {
                            Analytics.telemetry.b(
                                c,
                                Analytics.LogCategory.WebView,
                                "Invalid html wrapper element provided",
                                EventKeys.AdId to adId,
                                EventKeys.AdType to adType,
                                "Value" to wrapper,
                            )
                            // Clears loading before reporting, so a later loadAd can retry.
                            return@ioExecutor uiExecutor { loading = false; onError(AdException("Invalid html wrapper element provided")) }
                        }
                        try {
                            // The timeout is maxWaitUntilLoaded in milliseconds cut to Int; when
                            // it is null, Jsoup's default applies. Bodies are capped at 20 MiB
                            // (20,971,520 bytes).
                            doc = Jsoup.connect(redirectUrl)
                                .apply { header("Accept-Encoding", "gzip") }
                                .apply { maxWaitUntilLoaded?.let { timeout(it.toInt()) } }
                                .maxBodySize(20 * 1024 * 1024)
                                .get()
                        } catch (e: IOException) {
                            Analytics.telemetry.b(
                                c,
                                Analytics.LogCategory.WebView,
                                "Error trying to download wrapped html",
                                e,
                                EventKeys.AdId to adId, EventKeys.AdType to adType,
                            )
                            return@ioExecutor uiExecutor { loading = false; onError(AdException("Error trying to download wrapped html", e)) }
                        }
                    }
                    if (!hasMraidScript(doc)) {
                        // Puts the script tag first in head so that the page requests mraid.js.
                        doc.head().prepend(MRAID_SCRIPT)
                    }
                    // A failed OM injection is logged and the plain html is loaded instead, so the
                    // ad still loads.
                    val data = if (injectOm) try {
                        jsProvider.inject(doc.html())
                    } catch (e: Exception) {
                        Analytics.telemetry.a(
                            c,
                            Analytics.LogCategory.WebView,
                            "Error trying to inject OM js to MRAID html",
                            e,
                            EventKeys.AdId to adId, EventKeys.AdType to adType,
                        )
                        doc.html()
                    } else doc.html()
                    uiExecutor {
                        Analytics.telemetry.d(
                            c,
                            Analytics.LogCategory.WebView,
                            "Loading MRAID html to WebView",
                            EventKeys.AdId to adId, EventKeys.AdType to adType,
                        )
                        // The https base URL ending in the identifier gives the page an origin,
                        // against which the relative mraid.js src resolves. onSuccess fires right
                        // after this call; loading stays true until onPageFinished.
                        webView?.loadDataWithBaseURL(
                            "https://mraid.adsdk.example/$identifier",
                            data,
                            "text/html",
                            "UTF-8",
                            null
                        )
                        onSuccess.invoke()
                    }
                } catch (e: Exception) {
                    Analytics.telemetry.a(
                        c,
                        Analytics.LogCategory.WebView,
                        "Error trying to load MRAID",
                        e,
                        EventKeys.AdId to adId, EventKeys.AdType to adType,
                    )
                    uiExecutor {
                        loading = false
                        onError(AdException("Unknown error", e))
                    }
                }
            }
        } else Unit

    /**
     * Runs on the UI thread. client is always replaced by newClient, even with null. A WebView is
     * created only once and additionalConfig applies only then; an existing view gets a new
     * WebViewClient only for a non-null listener. onComplete runs last in every case.
     */
    fun createWebView(
        hardwareAcc: Boolean = true,
        newClient: WebViewEventListener? = null,
        additionalConfig: WebView.() -> Unit = {},
        onComplete: () -> Unit = {},
    ) = uiExecutor {
        client = newClient
        if (webView == null) {
            val view = WebViewFactory.create(context, MraidClient(newClient, this), hardwareAcc)
            additionalConfig(view)
            webView = view
        } else newClient?.let { setClient(it) }
        onComplete.invoke()
    }

    companion object {
        /**
         * Key of the attribute inside of mraid script
         */
        private const val SRC_ATTR_KEY = "src"
        private const val MRAID_JS = "mraid.js"
        /**
         * Id of the element whose content attribute redirects loadAd to remote html.
         */
        private const val MRAID_WRAPPER_ID = "privonor-mraid-wrapper"

        private const val CONTENT_ATTR_KEY = "content"

        private const val MRAID_SCRIPT =
            """<script id="privonor-mraid-js" type="text/javascript" src="$MRAID_JS"></script>"""
    }
}
