package io.privonor.wave

import android.content.Context
import android.util.Base64
import java.io.InputStream
import java.net.URLEncoder

/**
 * Builds JavaScript strings to run in the ad page. Every call goes through the privonorBridge object.
 */
internal class MraidScriptBuilder {

    /**
     * Generates a JavaScript command to set the MRAID state in the ad's JavaScript environment.
     *
     * This function constructs a command to set the state of the MRAID controller within the ad's
     * JavaScript context.
     *
     * @param state The BridgeState object representing the state of the MRAID controller.
     * @return A string containing the JavaScript command to set the MRAID state.
     */
    fun buildStateScript(state: BridgeState): String =
        "privonorBridge.setState('${state.toJsString()}')"

    /**
     * Generates a JavaScript command to set the viewable state in the ad's JavaScript environment.
     *
     * This function constructs a command to set the viewable state of the MRAID controller within
     * the ad's JavaScript context.
     *
     * @param isViewable A boolean indicating whether the ad view is currently viewable.
     * @return A string containing the JavaScript command to set the viewable state.
     */
    fun buildViewableScript(isViewable: Boolean): String =
        "privonorBridge.setIsViewable($isViewable)"

    /**
     * The method name is placed inside single quotes without escaping, so it must not contain a
     * quote.
     */
    fun buildMethodCompleteScript(method: BridgeMethod): String =
        "window.privonorBridge.nativeCallComplete('${method.method}')"

    /**
     * Generates a JavaScript command to set supported features in the ad's JavaScript environment.
     *
     * This function constructs a command to set the supported features of the MRAID controller
     * within the ad's JavaScript context. The supported features include SMS, TEL, Calendar,
     * Store Picture, and Inline Video.
     *
     * @param sms A boolean indicating whether SMS is supported.
     * @param tel A boolean indicating whether TEL is supported.
     * @param calendar A boolean indicating whether Calendar is supported.
     * @param storePicture A boolean indicating whether Store Picture is supported.
     * @param inlineVideo A boolean indicating whether Inline Video is supported.
     * @return A string containing the JavaScript command to set the supported features.
     */
    fun buildSupportsScript(
        sms: Boolean,
        tel: Boolean,
        calendar: Boolean,
        storePicture: Boolean,
        inlineVideo: Boolean
    ): String =
        "privonorBridge.setSupports($sms, $tel, $calendar, $storePicture, $inlineVideo)"

    /**
     * Generates a JavaScript command to notify a readiness event in the ad's JavaScript environment.
     *
     * This function constructs a command to notify the MRAID controller of a readiness event
     * within the ad's JavaScript context.
     *
     * @return A string containing the JavaScript command to notify a readiness event.
     */
    fun buildReadyScript(): String =
        "privonorBridge.notifyReadyEvent();"

    /**
     * Sends only the current position, formatted by MraidMetrics.formatSize.
     */
    fun buildSizeChangeScript(mraidMetrics: MraidMetrics): String =
        "privonorBridge.notifySizeChangeEvent(${mraidMetrics.formatSize(mraidMetrics.currentPosition())});"

    /**
     * Four statements are joined into one script and run in this order: screen size, max size,
     * current position, default position.
     */
    fun buildMetricsScript(mraidMetrics: MraidMetrics): String =
        "privonorBridge.setScreenSize(${mraidMetrics.formatSize(mraidMetrics.screenSize())});" +
                "privonorBridge.setMaxSize(${mraidMetrics.formatSize(mraidMetrics.maxSize())});" +
                "privonorBridge.setCurrentPosition(${mraidMetrics.formatSize(mraidMetrics.currentPosition())});" +
                "privonorBridge.setDefaultPosition(${mraidMetrics.formatSize(mraidMetrics.defaultPosition())});"

    fun buildInjectionScript(context: Context): String? {
        return try {
            val mraid = readMraidScript(context)
            // URLEncoder writes spaces as '+', which decodeURIComponent leaves as '+'. Turning
            // them into %20 restores real spaces, e.g. "a b" becomes "a+b" and then "a%20b".
            val encoded = URLEncoder.encode(mraid, "UTF-8")
            val bytes = encoded.replace("+", "%20").toByteArray(Charsets.UTF_8)

            // Base64 of the ASCII-only encoded text is safe inside the single-quoted atob
            // argument. In the page, atob and then decodeURIComponent recover the original UTF-8
            // script. The wrapper returns early when mraid is already defined, so a second
            // injection leaves the existing one in place.
            val enc = Base64.encodeToString(bytes, Base64.NO_WRAP)

            "(function() { \n" +
                    "if(\"undefined\" != typeof mraid) return; \n" +
                    "var parent = document.getElementsByTagName('head').item(0); \n" +
                    "var script = document.createElement('script'); \n" +
                    "script.type = 'text/javascript'; \n" +
                    "script.innerHTML = decodeURIComponent(window.atob('$enc')); \n" +
                    "parent.appendChild(script); \n" +
                    "})()"
        } catch (e: Exception) {
            // Any failure while reading or encoding the resource yields null instead of a script.
            Analytics.telemetryLogger.error(Analytics.LogCategory.Unknown, "Unknown error happened", e)
            null
        }
    }

    fun readMraidScript(context: Context): String = openMraidResource(context).use { input ->
        val buffer = ByteArray(input.available())
        input.read(buffer)

        String(buffer, Charsets.UTF_8)
            .replace(Regex("(?m)^\\s+"), "")
            .replace(Regex("(?m)^//.*(?=\\n)"), "")
    }

    fun openMraidResource(context: Context): InputStream =
        context.resources.openRawResource(R.raw.mraid)
}
