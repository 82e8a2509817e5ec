package net.allavan.app.wear.upload

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Detect cellular-only network state via [ConnectivityManager].
 *
 * `isCellularOnly == true` only when **cellular is the sole** transport of the
 * active network. Wi-Fi / Ethernet / Bluetooth → false.
 *
 * No active network → false.
 */
public class WNetworkClassifier(
    private val context: Context,
) {
    /** Synchronous snapshot of the active-network state. */
    public fun isCellularOnly(): Boolean {
        // Missing service, no active network or no capabilities all give false, so the network is
        // not treated as metered.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val active = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(active) ?: return false

        val hasCellular = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Only these three count as other transports; a VPN over cellular still reads as
        // cellular-only.
        val hasOther = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)

        return hasCellular && !hasOther
    }
}
