/*
 * Starts a VIEW intent for the url. Uri.parse does not validate the url, and when no app handles
 * it, startActivity throws ActivityNotFoundException.
 */
package io.privonor.wave

import android.content.Context
import android.content.Intent
import android.net.Uri

internal object LinkOpener {
    /**
     * Opens the url in the app that handles it, usually the browser.
     */
    fun open(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
