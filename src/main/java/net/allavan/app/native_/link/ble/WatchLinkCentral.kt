package net.allavan.app.native_.link.ble

import net.allavan.app.native_.link.transport.LinkTransport

/**
 * Phone-as-BLE-central able to find and connect to the watch, on top of the
 * [LinkTransport] byte pipe.
 */
interface WatchLinkCentral : LinkTransport {
    /** Scans for a watch within [timeoutMillis]. */
    suspend fun scanForWatch(timeoutMillis: Long): ScanHit?

    /** Connects to the watch at [address]; returns whether the connection succeeded. */
    suspend fun connect(
        address: String,
        timeoutMillis: Long,
    ): Boolean
}
