/*
 * Shows the library license page in a WebView with JavaScript, storage and cache-first loading
 * turned on. Taps on links that leave that site are handed to LinkOpener instead of loading in
 * place.
 */
package io.privonor.wave.ui.license

import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import io.privonor.wave.ActivityLicenseBinding
import io.privonor.wave.BaseActivity
import io.privonor.wave.LinkOpener
import io.privonor.wave.ViewUtils

internal class LicenseActivity : BaseActivity() {

    private lateinit var activityLicenseBinding: ActivityLicenseBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityLicenseBinding = ActivityLicenseBinding.inflate(layoutInflater)
        setContentView(activityLicenseBinding.root)

        ViewUtils.applyInsets(activityLicenseBinding.root)

        val webView = activityLicenseBinding.webView
        webView.settings.apply {
            javaScriptEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // A cached copy is used even when expired, and the network only when nothing is
            // cached, so the page can show older text.
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        }
        webView.apply {
            isScrollContainer = false
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // A null request or url returns false, so the WebView loads it itself.
                    val url = request?.url?.toString() ?: return false
                    // Urls of the own domain stay in the web view; any other non-blank url is handed to LinkOpener
                    val shouldOverrideUrlLoading = !url.isBlank() && !url.contains("sdkvendor")
                    if (shouldOverrideUrlLoading) {
                        LinkOpener.open(this@LicenseActivity, url)
                    }
                    // True cancels the WebView's own load after the hand-off; false loads in
                    // place, as for blank urls and any url containing the substring, e.g. links
                    // within the license host.
                    return shouldOverrideUrlLoading
                }
            }
            webChromeClient = WebChromeClient()
            loadUrl("https://legal.sdkvendor.example/licenses/android-library-licenses.html")
        }
    }
}
