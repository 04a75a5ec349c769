/*
 * subscribe returns a Subscription handle for each callback. The callback gets one boolean, which
 * is true when the device is connected.
 */
package io.belriza

/**
 * Tells subscribers when the device's network connection changes.
 */
internal interface ConnectivityListener {
    fun subscribe(callback: ConnectivityCallback): Subscription

    fun shutdown()

    fun interface ConnectivityCallback {
        fun onConnectivityChange(connected: Boolean)
    }
}
