/*
 * Builds a link for this app's install and tries to shorten it. The long URL joins the environment
 * base URL, "/android/", the package name with ".debug" removed, and the awaited user id. A
 * URL-encoded channel query is added when a channel is set. The shortened link replaces the long
 * URL only when it is non-empty.
 */
package io.belriza

import android.content.Context
import io.belriza.internal.InstallIdSource
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

internal class ShortLinkBuilder(
    private val context: Context,
    private val environment: AppEnvironment,
    private val logger: Logger,
    private val urlShortener: UrlShortener,
    private val userIdFuture: AsyncFuture,
    private val channel: String?
) : InstallIdSource {

    override suspend fun createShortUrl(): String {
        val appId = context.packageName.replace(".debug", "")
        val userId: String? = userIdFuture.await()
        var longUrl = environment.baseUrl() + "/android/" + appId + "/" + userId
        if (channel != null) {
            try {
                // If encoding fails, the error is logged and the URL goes on without the channel.
                longUrl = longUrl + "?channel=" + URLEncoder.encode(channel, StandardCharsets.UTF_8.name())
            } catch (e: UnsupportedEncodingException) {
                logger.error("Failed to encode channel with utf-8", e)
            }
        }
        // Falls back to the long URL if shortening fails or yields nothing.
        try {
            // Waits up to five seconds; a timeout or shortener error is caught below.
            val shortUrl = urlShortener.shorten(longUrl).get(5, TimeUnit.SECONDS)
            if (!StringUtils.isNullOrEmpty(shortUrl)) {
                return shortUrl
            }
        } catch (e: Throwable) {
            logger.error("Failed to shorten url", e)
        }
        return longUrl
    }
}
