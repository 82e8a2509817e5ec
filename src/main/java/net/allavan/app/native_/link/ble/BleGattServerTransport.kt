/*
 * Runs this device as a BLE GATT peripheral that advertises a primary service and carries
 * LinkFrames with a connected central. startAdvertising opens the GATT server and begins
 * advertising; the server callback then records the peer and MTU and reassembles incoming writes
 * into frames for receive. send splits each encoded frame into chunks and notifies them one at a
 * time on the pair-control characteristic, waiting for each delivery status. close is one-shot: it
 * stops advertising, closes the server and wakes a blocked receive with a sentinel frame.
 */
package net.allavan.app.native_.link.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import android.os.ParcelUuid

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.allavan.app.native_.link.protocol.LinkFrame
import net.allavan.app.native_.link.protocol.LinkFrameType
import net.allavan.app.native_.link.transport.InboundFrameRouter
import net.allavan.app.native_.link.transport.LinkClosedException
import net.allavan.app.native_.link.transport.LinkTransport

class BleGattServerTransport(context: Context, private val onAdvertiseFailed: (Int) -> Unit = {}) : LinkTransport {
    private val contextRef = context.applicationContext
    // The !! makes construction throw a NullPointerException if the system returns no
    // BluetoothManager.
    private val manager = context.getSystemService(BluetoothManager::class.java)!!
    // Null when the adapter or LE advertising is unavailable; startAdvertising then opens the
    // server but never advertises.
    private val advertiser: BluetoothLeAdvertiser? = manager.adapter?.bluetoothLeAdvertiser
    private val inbound = LinkedBlockingQueue<LinkFrame>()
    // Each characteristic has its own reassembler, so chunks written to the two characteristics
    // are never joined into one frame.
    private val pairCtrlReassembler = BleChunking.Reassembler()
    private val linkDataReassembler = BleChunking.Reassembler()
    private val closed = AtomicBoolean(false)
    // Filled by the connection callback and drained by awaitConnection, one entry per connection
    // event.
    private val connected = LinkedBlockingQueue<BluetoothDevice>()
    /** Delivery status of each sent notification; cleared before every chunk. */
    private val notifyAck = LinkedBlockingQueue<Int>()
    // Completed frames reach inbound only through this router.
    private val router = InboundFrameRouter { inbound.offer(it) }

    @Volatile private var notificationsEnabled = false
    @Volatile private var peer: BluetoothDevice? = null
    // Read by send to size chunks; stays at the default until the central negotiates a larger MTU.
    @Volatile private var negotiatedMtu = AllavanLinkGatt.DEFAULT_ATT_MTU
    // Set by startAdvertising and cleared by close; send fails fast while it is null.
    private var server: BluetoothGattServer? = null
    // Assigned in buildService; send reaches it only after peer and server are set, which requires
    // the server opened by startAdvertising.
    private lateinit var pairCtrl: BluetoothGattCharacteristic

    private val callback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            when {
                newState == BluetoothProfile.STATE_CONNECTED -> {
                    peer = device
                    connected.offer(device)
                }
                // A disconnect from any device other than the current peer is ignored and leaves
                // the link open.
                newState == BluetoothProfile.STATE_DISCONNECTED && device == peer -> close()
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            negotiatedMtu = mtu
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            notifyAck.offer(status)
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            // The write is acknowledged before the UUID is checked, so a write to an unknown
            // characteristic still gets GATT_SUCCESS and is then dropped.
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
            val reassembler = when (characteristic.uuid) {
                AllavanLinkGatt.PAIR_CTRL_UUID -> pairCtrlReassembler
                AllavanLinkGatt.LINK_DATA_UUID -> linkDataReassembler
                else -> return
            }
            // offer returns null until the last chunk of a frame arrives, then the whole frame is
            // routed.
            reassembler.offer(value)?.let { router.route(it) }
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray,
        ) {
            if (descriptor.uuid == AllavanLinkGatt.CCCD_UUID) {
                // Any value other than the enable pattern, such as the disable value, sets this to
                // false.
                notificationsEnabled = value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            }
            if (responseNeeded) server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, null)
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            onAdvertiseFailed(errorCode)
        }
    }

    fun startAdvertising() {
        if (closed.get()) return
        server = manager.openGattServer(contextRef, callback).apply { addService(buildService()) }
        advertiser?.startAdvertising(
            AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable(true)
                .setTimeout(0)
                .build(),
            buildAdvertiseData(BleAdvertisePlan.MAIN),
            buildAdvertiseData(BleAdvertisePlan.SCAN_RESPONSE),
            advertiseCallback,
        )
    }

    private fun buildAdvertiseData(spec: BleAdvertisePayloadSpec): AdvertiseData =
        AdvertiseData.Builder()
            .setIncludeDeviceName(spec.includesDeviceName)
            .apply { if (spec.includesServiceUuid) addServiceUuid(ParcelUuid(AllavanLinkGatt.SERVICE_UUID)) }
            .build()

    fun stopAdvertising() {
        // Errors from the advertiser, such as a disabled adapter, are swallowed so close can
        // always continue.
        runCatching { advertiser?.stopAdvertising(advertiseCallback) }
    }

    suspend fun awaitConnection(timeoutMillis: Long): Boolean {
        if (closed.get()) return false
        return withContext(Dispatchers.IO) {
            // Consumes one queued connection, so one that arrived before this call also counts as
            // success.
            connected.poll(timeoutMillis, TimeUnit.MILLISECONDS) != null
        }
    }

    val connectedPeerAddress: String?
        get() = peer?.address

    override suspend fun send(frame: LinkFrame) {
        if (closed.get()) throw LinkClosedException()
        val device = peer ?: throw LinkClosedException("no connected central")
        val srv = server ?: throw LinkClosedException("gatt server not open")
        // The chunk size follows the MTU at the moment send starts; an MTU change during the loop
        // does not resize the chunks already split.
        val chunks = BleChunking.split(frame.encode(), AllavanLinkGatt.usablePayload(negotiatedMtu))
        withContext(Dispatchers.IO) {
            for (chunk in chunks) {
                // Clear stale acks, then notify and wait for the delivery status of this chunk.
                notifyAck.clear()
                // From API 33 the call takes the bytes and returns a status code. Older releases
                // take the value from the characteristic and return a boolean.
                val accepted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Every outbound chunk goes out on the pair-control characteristic, whatever
                    // the frame type.
                    srv.notifyCharacteristicChanged(device, pairCtrl, false, chunk) ==
                        BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    pairCtrl.value = chunk
                    @Suppress("DEPRECATION")
                    srv.notifyCharacteristicChanged(device, pairCtrl, false)
                }
                if (!accepted) throw LinkClosedException("notify rejected immediately for chunk")
                // Each chunk may wait up to 5,000 ms, so a frame split into 4 chunks can block
                // this call for up to 20 seconds before failing.
                val status = notifyAck.poll(CHUNK_ACK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                    ?: throw LinkClosedException("notify ack timed out")
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    throw LinkClosedException("notify failed: status=$status")
                }
            }
        }
    }

    override suspend fun receive(timeoutMillis: Long): LinkFrame? {
        if (closed.get()) throw LinkClosedException()
        // The sentinel is filtered by identity. After a timeout or the sentinel, the call throws
        // if closed and returns null otherwise.
        return withContext(Dispatchers.IO) { inbound.poll(timeoutMillis, TimeUnit.MILLISECONDS) }
            ?.takeIf { it !== POISON }
            ?: run { if (closed.get()) throw LinkClosedException(); null }
    }

    override fun close() {
        // The compare-and-set lets the disconnect callback and a caller both call close while the
        // teardown runs once.
        if (!closed.compareAndSet(false, true)) return
        stopAdvertising()
        runCatching { server?.close() }
        server = null
        peer = null
        // Only one sentinel is queued, so a single blocked receive wakes early; later receive
        // calls fail on their closed check.
        inbound.offer(POISON)
    }

    private fun buildService(): BluetoothGattService {
        // Both characteristics are writable and notifiable, each with its own client configuration
        // descriptor so the central can enable notifications.
        val service = BluetoothGattService(AllavanLinkGatt.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        pairCtrl = BluetoothGattCharacteristic(
            AllavanLinkGatt.PAIR_CTRL_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        ).apply {
            addDescriptor(
                BluetoothGattDescriptor(
                    AllavanLinkGatt.CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                ),
            )
        }
        service.addCharacteristic(pairCtrl)
        val linkData = BluetoothGattCharacteristic(
            AllavanLinkGatt.LINK_DATA_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE,
        ).apply {
            addDescriptor(
                BluetoothGattDescriptor(
                    AllavanLinkGatt.CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE,
                ),
            )
        }
        service.addCharacteristic(linkData)
        return service
    }

    private companion object {
        /** How long to wait for a notification's delivery confirmation before failing. */
        const val CHUNK_ACK_TIMEOUT_MILLIS = 5_000L
        /**
         * Matched by reference in receive, so a genuine LINK_ERROR frame with an empty payload is
         * still delivered.
         */
        val POISON = LinkFrame(LinkFrameType.LINK_ERROR, ByteArray(0))
    }
}
