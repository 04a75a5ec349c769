/*
 * Starts LicenseActivity under Robolectric and checks that its WebView loads the licence page with
 * JavaScript enabled. It also checks that links on the licence host stay inside the WebView, while
 * links to any other host are handed to the system as a VIEW intent.
 */
package io.privonor.wave.ui.license

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.privonor.wave.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LicenseActivityTest {

    /**
     * A minimal main-frame GET request stub; only its URL varies between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun showsTheLicencePageAndOpensOtherDomainsOutside() {
        // setup() drives the activity through create, start, resume and visible before the WebView
        // is inspected.
        val activity = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)!!
        val shadowWebView = shadowOf(webView)

        assertEquals("https://legal.sdkvendor.example/licenses/android-library-licenses.html", shadowWebView.lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)

        val client = shadowWebView.webViewClient
        // Returning false lets the WebView load the page itself, and no intent is fired, so the
        // shadow has no started activity to report.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://legal.sdkvendor.example/other.html")))
        assertNull(shadowOf(activity).nextStartedActivity)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://elsewhere.example/page")))
        // The intent recorded by the shadow carries the clicked URL as its data.
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://elsewhere.example/page", opened.dataString)
    }
}
