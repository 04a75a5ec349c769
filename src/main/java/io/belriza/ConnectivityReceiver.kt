/*
 * Turns the system connectivity-change broadcast into callbacks. The constructor registers the
 * receiver, and each broadcast computes a connected flag and publishes it to every callback added
 * through subscribe. Calling shutdown unregisters the receiver.
 */
package io.belriza

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build

internal class ConnectivityReceiver(private val context: Context) : BroadcastReceiver(), ConnectivityListener {
    private val reconnectSubscriptions: SubscriptionRegistry<ConnectivityListener.ConnectivityCallback> =
        SubscriptionRegistry()

    private fun notifyCallback(connected: Boolean, callback: ConnectivityListener.ConnectivityCallback) {
        callback.onConnectivityChange(connected)
    }

    override fun subscribe(callback: ConnectivityListener.ConnectivityCallback): Subscription {
        return reconnectSubscriptions.subscribe(callback)
    }

    override fun onReceive(ctx: Context, intent: Intent) {
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Connected is true whenever the manager reports any active network; a null
        // activeNetworkInfo reports false.
        val connected = connManager.activeNetworkInfo != null

        reconnectSubscriptions.publish { notifyCallback(connected, it) }
    }

    /**
     * The receiver stays registered from construction until this runs.
     */
    override fun shutdown() {
        context.unregisterReceiver(
            this
        )
    }

    init {
        // From API 33 the flag keeps the receiver from being exported to other apps; older
        // versions use the overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(
                this,
                IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            context.registerReceiver(
                this,
                IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
            )
        }
    }
}
