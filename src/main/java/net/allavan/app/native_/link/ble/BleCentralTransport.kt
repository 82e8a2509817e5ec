/*
 * Connects the phone to the watch as a Bluetooth LE GATT client and carries link frames over one
 * characteristic in both directions. scanForWatch picks a device; connect opens the client, then
 * waits on a queue until the callback chain (connection, service discovery, notification
 * descriptor write) posts its outcome. Outgoing frames are encoded, split to the negotiated MTU
 * and written one chunk at a time, and each chunk waits for its write callback. Notifications are
 * reassembled and routed into an inbound queue that receive drains. Binder callbacks and the
 * suspend functions meet only through blocking queues, atomics and volatile fields, and close ends
 * the transport for good.
 */
package net.allavan.app.native_.link.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid

import java.util.LinkedHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.allavan.app.native_.link.protocol.LinkFrame
import net.allavan.app.native_.link.protocol.LinkFrameType
import net.allavan.app.native_.link.transport.InboundFrameRouter
import net.allavan.app.native_.link.transport.LinkClosedException

/**
 * The phone-side central [WatchLinkCentral]: BLE GATT.
 *
 *
 * Scans for the Allavan link service, connects, requests a larger GATT MTU, enables notifications
 * on PAIR_CTRL, then chunks frames out / reassembles frames in via [BleChunking]. Threading:
 * Android GATT binder callbacks land on arbitrary binder threads; they push to a
 * [LinkedBlockingQueue], so the suspend functions just block on the right signal behind
 * `withContext(Dispatchers.IO)`.
 *
 * Bluetooth permissions are not checked here; the lint `MissingPermission` warnings are
 * suppressed for that reason.
 */
@SuppressLint("MissingPermission")
internal class BleCentralTransport(context: Context) : WatchLinkCentral {

    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(BluetoothManager::class.java)!!
    private val adapter = manager.adapter

    /**
     * Filled by the router from reassembled notifications, plus POISON on close; drained only by
     * receive.
     */
    private val inbound = LinkedBlockingQueue<LinkFrame>()
    private val router = InboundFrameRouter { inbound.offer(it) }
    /**
     * Shared by every notification callback, it returns a payload only once the chunks it has been
     * fed complete one.
     */
    private val reassembler = BleChunking.Reassembler()
    /**
     * Flips to true once in close and never back, so connect returns false and send and receive
     * throw from then on.
     */
    private val closed = AtomicBoolean(false)

    /**
     * Replaced on each connect and nulled by close; volatile because binder threads and coroutine
     * threads both read it.
     */
    @Volatile private var gatt: BluetoothGatt? = null

    @Volatile private var pairCtrl: BluetoothGattCharacteristic? = null

    /**
     * Stays at the default until onMtuChanged reports success, and send reads it afresh for every
     * frame to size chunks.
     */
    @Volatile private var negotiatedMtu: Int = AllavanLinkGatt.DEFAULT_ATT_MTU

    /** Signalled false on disconnect or a missing service/descriptor, else with the CCCD write result. */
    private val connectSignal = LinkedBlockingQueue<Boolean>()

    /** Signalled by onCharacteristicWrite per chunk so sends pace to GATT write responses. */
    private val writeAck = LinkedBlockingQueue<Int>()

    /**
     * Returns null when there is no LE scanner or no matching advertisement arrives before the
     * timeout.
     */
    override suspend fun scanForWatch(timeoutMillis: Long): ScanHit? {
        val scanner = adapter?.bluetoothLeScanner ?: return null
        // Addresses are lowercased here and for every hit, so matching ignores case.
        val preferred = adapter.bondedDevices.orEmpty().mapTo(HashSet()) { it.address.lowercase() }
        // Drops results left from an earlier scan so they cannot count toward this one.
        hits.clear()
        scanner.startScan(
            listOf(
                ScanFilter.Builder().setServiceUuid(ParcelUuid(AllavanLinkGatt.SERVICE_UUID)).build(),
            ),
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            scanCallback,
        )
        try {
            val deadline = System.currentTimeMillis() + timeoutMillis
            val best = LinkedHashMap<String, ScanHit>()
            var chosen: ScanHit? = null
            // A bonded device wins at once; otherwise the strongest signal seen before the deadline.
            while (chosen == null && System.currentTimeMillis() < deadline) {
                val hit = withContext(Dispatchers.IO) {
                    // Waits only for what remains of the deadline; a null result means time ran
                    // out.
                    hits.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
                } ?: break
                // Keeps the latest hit per device. For example, A at -60, then B at -55, then A at
                // -70 leaves A=-70 and B=-55, so B is returned; on an RSSI tie the first device
                // inserted wins.
                best[hit.address.lowercase()] = hit
                if (hit.address.lowercase() in preferred) chosen = hit
            }
            return chosen ?: best.values.maxByOrNull { it.rssi }
        } finally {
            // Any failure while stopping the scan is ignored, so the chosen hit is still returned.
            runCatching { scanner.stopScan(scanCallback) }
        }
    }

    /**
     * Returns true only after the notification descriptor write succeeds; returns false on
     * disconnect, a missing service or descriptor, close or timeout.
     */
    override suspend fun connect(address: String, timeoutMillis: Long): Boolean {
        if (closed.get()) return false
        val device = adapter?.getRemoteDevice(address) ?: return false
        // Clears signals left by an earlier attempt, such as a disconnect's false, so they cannot
        // end this one.
        connectSignal.clear()
        discoveryStarted.set(false)
        // Releases the client of an earlier attempt that timed out or found no service, before its
        // reference is replaced.
        runCatching { gatt?.close() }
        // A direct, non-auto connection over LE; everything after this proceeds in gattCallback.
        gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        return withContext(Dispatchers.IO) {
            var remaining = timeoutMillis
            while (remaining > 0) {
                // Wakes at least once per second to retry discovery; a 2,500 ms timeout waits
                // 1,000, 1,000, then 500 ms.
                val wait = remaining.coerceAtMost(SETUP_RETRY_INTERVAL_MILLIS)
                val ok = connectSignal.poll(wait, TimeUnit.MILLISECONDS)
                if (ok != null) return@withContext ok

                remaining -= wait
                // close nulls gatt, so a closed transport stops waiting here.
                val currentGatt = gatt ?: return@withContext false
                if (closed.get()) return@withContext false

                // Retry service discovery if the connect callback could not start it.
                if (!discoveryStarted.get() && currentGatt.discoverServices()) {
                    discoveryStarted.set(true)
                }
            }
            false
        }
    }

    override suspend fun send(frame: LinkFrame) {
        if (closed.get()) throw LinkClosedException()
        val g = gatt ?: throw LinkClosedException("not connected")
        val ctrl = pairCtrl ?: throw LinkClosedException("pair-ctrl characteristic not discovered")
        // Chunk size comes from whatever MTU has been negotiated so far.
        val chunkPayload = AllavanLinkGatt.usablePayload(negotiatedMtu)
        val chunks = BleChunking.split(frame.encode(), chunkPayload)
        withContext(Dispatchers.IO) {
            for (chunk in chunks) {
                // Discards stale acks so the ack taken below belongs to this chunk.
                writeAck.clear()
                val submitted =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // From API 33 the call returns a status code instead of a boolean.
                        g.writeCharacteristic(ctrl, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                            BluetoothGatt.GATT_SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        ctrl.setValue(chunk)
                        ctrl.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        @Suppress("DEPRECATION")
                        g.writeCharacteristic(ctrl)
                    }
                // Any chunk failure throws, leaving the frame partly sent.
                if (!submitted) throw LinkClosedException("characteristic write rejected immediately for chunk")
                // Each chunk waits up to CHUNK_ACK_TIMEOUT_MILLIS, so a frame of n chunks can
                // block for up to n times that.
                val status = writeAck.poll(CHUNK_ACK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    ?: throw LinkClosedException("write ack timed out")
                if (status != BluetoothGatt.GATT_SUCCESS) throw LinkClosedException("write failed: status=$status")
            }
        }
    }

    override suspend fun receive(timeoutMillis: Long): LinkFrame? {
        if (closed.get()) throw LinkClosedException()
        val frame = withContext(Dispatchers.IO) { inbound.poll(timeoutMillis, TimeUnit.MILLISECONDS) }
        // Identity comparison, so only the queued sentinel object, never a received frame, ends
        // the link.
        if (frame === POISON) throw LinkClosedException()
        // Returns null on a plain timeout while open, but throws if close happened during the
        // wait.
        if (frame == null && closed.get()) throw LinkClosedException()
        return frame
    }

    override fun close() {
        // Only the first call does the teardown; later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        runCatching { gatt?.disconnect() }
        runCatching { gatt?.close() }
        gatt = null
        pairCtrl = null
        // Wakes one blocked receive; later calls throw at the closed check before polling.
        inbound.offer(POISON)
    }

    private val hits = LinkedBlockingQueue<ScanHit>()
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Every advertisement, repeats included, is queued; scanForWatch keeps the newest per
            // address.
            hits.offer(ScanHit(result.device.address, result.rssi))
        }
    }
    /**
     * Set by whichever starts discovery first, the connect callback or the retry loop in connect.
     */
    private val discoveryStarted = AtomicBoolean(false)

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // 1M PHY, start service discovery, then request the largest MTU.
                    g.setPreferredPhy(BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_LE_1M_MASK, BluetoothDevice.PHY_OPTION_NO_PREFERRED)
                    // Recording success keeps connect's retry loop from starting discovery a
                    // second time.
                    if (g.discoverServices()) discoveryStarted.set(true)
                    // The result lands in onMtuChanged; until then send uses the default MTU.
                    g.requestMtu(AllavanLinkGatt.DESIRED_MTU)
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Fails a pending connect and closes the whole transport, so a dropped link
                    // cannot be reused.
                    connectSignal.offer(false)
                    close()
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // A failed negotiation falls back to the default so chunks stay small enough.
            negotiatedMtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else AllavanLinkGatt.DEFAULT_ATT_MTU
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(AllavanLinkGatt.SERVICE_UUID)
            val ctrl = service?.getCharacteristic(AllavanLinkGatt.PAIR_CTRL_UUID)
            if (ctrl == null) {
                connectSignal.offer(false) // no Allavan service on this device → fail the connect
                return
            }
            pairCtrl = ctrl
            // Notifications are turned on locally here and on the watch through the CCCD write
            // below; both are needed to receive data.
            g.setCharacteristicNotification(ctrl, true)
            val cccd = ctrl.getDescriptor(AllavanLinkGatt.CCCD_UUID)
            if (cccd == null) {
                connectSignal.offer(false)
                return
            }
            // The write's result arrives in onDescriptorWrite, which completes connect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                g.writeDescriptor(cccd)
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // Only the CCCD write signals connect; other descriptor writes are ignored.
            if (d.uuid == AllavanLinkGatt.CCCD_UUID) connectSignal.offer(status == BluetoothGatt.GATT_SUCCESS)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
            // Every write response is queued, whatever characteristic it is for, and send takes it
            // as the ack of the chunk it wrote last.
            writeAck.offer(status)
        }

        // The API 33+ form hands the notified value directly.
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray) {
            deliver(value)
        }

        // The older form reads the value from the characteristic and skips a null one.
        @Deprecated("API < 33 \u56de\u8c03\u5f62\u6001")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
            deliver(ch.value ?: return)
        }

        // Passes each notification to the reassembler and routes only completed payloads.
        private fun deliver(value: ByteArray) {
            val payload = reassembler.offer(value) ?: return
            router.route(payload)
        }
    }

    private companion object {
        /** Queued on close to wake a blocked receive. */
        val POISON = LinkFrame(LinkFrameType.LINK_ERROR, ByteArray(0))
        // How long each chunk waits for its write response.
        const val CHUNK_ACK_TIMEOUT_MILLIS = 5_000L
        /**
         * How often connect wakes to retry discovery while waiting for setup.
         */
        const val SETUP_RETRY_INTERVAL_MILLIS = 1_000L
    }
}
