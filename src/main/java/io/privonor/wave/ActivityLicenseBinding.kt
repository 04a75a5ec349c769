/*
 * Inflates the license layout without a parent and looks up its WebView once.
 */
package io.privonor.wave

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView

/**
 * The views of layout activity_license.
 */
internal class ActivityLicenseBinding private constructor(val root: View, val webView: WebView) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityLicenseBinding {
            val root = inflater.inflate(R.layout.activity_license, null, false)
            // The !! throws NullPointerException if the layout has no view with the id webView.
            return ActivityLicenseBinding(root, root.findViewById<WebView>(R.id.webView)!!)
        }
    }
}
