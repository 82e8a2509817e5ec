/*
 * Tracks whether the default network offers internet. start seeds the cached flag from the active
 * network, then registers a callback whose events pass through update, which forwards only real
 * changes, so listeners hear each transition once. isReachable asks ConnectivityManager on every
 * call and never reads the cached flag.
 */
package net.allavan.app.native_.upload

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Follows the default network and reports each change of availability through
 * [onAvailabilityChanged]; [isReachable] answers from the current default network.
 */
class NetworkMonitor(
    private val connectivityManager: ConnectivityManager,
    private val onAvailabilityChanged: (Boolean) -> Unit,
) : NetworkReachability {
    /**
     * Volatile because the callback may write it from a different thread than start.
     */
    @Volatile private var available = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = update(true)
        override fun onLost(network: Network) = update(false)
    }

    fun start() {
        // Seeding before registering makes the first onAvailable for an already connected network
        // count as no change.
        available = isReachable()
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    fun stop() {
        try {
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (_: IllegalArgumentException) {
            // Never registered.
        }
    }

    override fun isReachable(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun update(now: Boolean) {
        // Repeated onAvailable or onLost events with the same value are dropped here.
        if (available == now) return
        available = now
        onAvailabilityChanged(now)
    }
}
