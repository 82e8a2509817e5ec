// Stands in for the phone: a BLE central that finds the watch's GATT server through Robolectric's
// Bluetooth shadows, and runs the first commit's own phone side of pairing (PairingInitiator) over a
// LinkTransport joined to PAIR_CTRL writes and notifications. It confirms the SAS it computed when
// [confirmSas] is set, and hands over a code registered with the backend, with the backend's
// loopback URL as dp_unit_url.
package net.allavan.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattDescriptor
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import net.allavan.app.native_.link.ble.AllavanLinkGatt
import net.allavan.app.native_.link.ble.BleChunking
import net.allavan.app.native_.link.protocol.FrameDecode
import net.allavan.app.native_.link.protocol.LinkFrame
import net.allavan.app.native_.link.protocol.PairingInitiator
import net.allavan.app.native_.link.protocol.PairingOutcome
import net.allavan.app.native_.link.protocol.SealedCodePayload
import net.allavan.app.native_.link.transport.LinkTransport
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

class Phone(private val backend: Backend, var confirmSas: Boolean = true) {
    /** Whether the phone is within reach of the watch. */
    @Volatile var inReach = true

    /** The SAS digits the phone computed, and how pairing ended on the phone. */
    @Volatile var sas: String? = null
    @Volatile var outcome: PairingOutcome? = null
    private var joined: Any? = null

    /** Connects and pairs once the watch serves its GATT service; called by the watch as its clock runs. */
    fun nearby() {
        val server = ShadowWatchGattServer.opened?.takeIf { inReach } ?: return
        if (server === joined) return
        joined = server
        val shadow = Shadow.extract<ShadowWatchGattServer>(server)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("5A:11:A7:A0:00:01")
        val pairCtrl = server.getService(AllavanLinkGatt.SERVICE_UUID).getCharacteristic(AllavanLinkGatt.PAIR_CTRL_UUID)
        val link = Link(shadow, device, pairCtrl)
        ShadowWatchGattServer.onNotification = link::notified
        shadow.notifyConnection(device)
        shadow.gattServerCallback.onMtuChanged(device, MTU)
        shadow.gattServerCallback.onDescriptorWriteRequest(
            device, 0, pairCtrl.getDescriptor(AllavanLinkGatt.CCCD_UUID), false, false, 0,
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
        )
        thread(name = "phone") {
            outcome = runBlocking {
                PairingInitiator(link).run(
                    fetchCode = { SealedCodePayload(backend.newPairingCode(), backend.baseUrl, backend.tenantId) },
                    // The wearer compares the digits on both screens before answering.
                    confirmSas = { digits -> sas = digits; Thread.sleep(2_000); confirmSas },
                )
            }
            println("phone> pairing ${outcome}, sas $sas")
        }
    }

    private class Link(
        private val shadow: ShadowWatchGattServer,
        private val device: BluetoothDevice,
        private val pairCtrl: android.bluetooth.BluetoothGattCharacteristic,
    ) : LinkTransport {
        private val inbound = LinkedBlockingQueue<LinkFrame>()
        private val reassembler = BleChunking.Reassembler()
        private var requestId = 0

        fun notified(chunk: ByteArray) {
            val decoded = reassembler.offer(chunk)?.let(LinkFrame::decode)
            if (decoded is FrameDecode.Ok) inbound.offer(decoded.frame)
        }

        override suspend fun send(frame: LinkFrame) {
            for (chunk in BleChunking.split(frame.encode(), AllavanLinkGatt.usablePayload(MTU))) {
                shadow.notifyOnCharacteristicWriteRequest(device, requestId++, pairCtrl, false, true, 0, chunk)
            }
        }

        override suspend fun receive(timeoutMillis: Long): LinkFrame? = inbound.poll(timeoutMillis, TimeUnit.MILLISECONDS)

        override fun close() = Unit
    }

    private companion object {
        const val MTU = 517
    }
}
