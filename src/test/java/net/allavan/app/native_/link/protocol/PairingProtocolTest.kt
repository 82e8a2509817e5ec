/*
 * Runs PairingInitiator as the phone and PairingResponder as the watch against each other over
 * unlimited in-memory channels. Hooks let a test refuse the SAS, refuse the redeemed code, or
 * alter frames in transit. Each run gathers both outcomes and the frames each end sent, along with
 * the SAS each side saw and the payload the watch redeemed. The last test checks instead that a
 * failed BleCentralTransport connect closes its GATT client, using Robolectric Bluetooth shadows.
 */
package net.allavan.app.native_.link.protocol

import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import net.allavan.app.native_.link.ble.BleCentralTransport
import net.allavan.app.native_.link.transport.LinkTransport
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingProtocolTest {
    /** One end of an in-memory link; [tamper] rewrites what this end sends. */
    private class QueueTransport(
        private val inbox: Channel<LinkFrame>,
        private val outbox: Channel<LinkFrame>,
        private val tamper: (LinkFrame) -> LinkFrame,
    ) : LinkTransport {
        /**
         * Records the frame before tamper runs, so sent shows what this end meant to send while
         * the peer receives the altered copy.
         */
        val sent = mutableListOf<LinkFrame>()
        override suspend fun send(frame: LinkFrame) { sent += frame; outbox.send(tamper(frame)) }
        /**
         * A peer that stays silent past timeoutMillis gives null instead of suspending forever.
         */
        override suspend fun receive(timeoutMillis: Long): LinkFrame? = withTimeoutOrNull(timeoutMillis) { inbox.receive() }
        override fun close() {}
    }

    private class Run(val phone: PairingOutcome, val watch: PairingOutcome, val phoneSent: List<LinkFrame>,
                      val watchSent: List<LinkFrame>, val phoneSas: String?, val watchSas: String?, val redeemed: SealedCodePayload?)

    /**
     * The code payload the phone hands over and the watch should redeem.
     */
    private val code = SealedCodePayload("12345678", "http://127.0.0.1:1/unit", "tenant-1")

    private fun pair(confirm: Boolean = true, accept: Boolean = true, tamperPhone: (LinkFrame) -> LinkFrame = { it },
                     tamperWatch: (LinkFrame) -> LinkFrame = { it }): Run = runBlocking {
        // Unlimited capacity keeps send from suspending. Each end's outbox is the other end's
        // inbox.
        val toWatch = Channel<LinkFrame>(Channel.UNLIMITED)
        val toPhone = Channel<LinkFrame>(Channel.UNLIMITED)
        val phoneEnd = QueueTransport(toPhone, toWatch, tamperPhone)
        val watchEnd = QueueTransport(toWatch, toPhone, tamperWatch)
        var phoneSas: String? = null
        var watchSas: String? = null
        var redeemed: SealedCodePayload? = null
        // The watch records the SAS, then records the redeemed payload and answers with accept.
        // The phone supplies code, records its SAS and answers with confirm.
        val watch = async { PairingResponder(watchEnd, timeoutMillis = 5_000).run({ watchSas = it }, { redeemed = it; accept }) }
        val phone = async { PairingInitiator(phoneEnd, timeoutMillis = 5_000).run({ code }, { phoneSas = it; confirm }) }
        Run(phone.await(), watch.await(), phoneEnd.sent, watchEnd.sent, phoneSas, watchSas, redeemed)
    }

    /**
     * The frame an end sends when aborting: LINK_ERROR carrying only the error's one-byte wire
     * code.
     */
    private fun error(e: PairingError) = LinkFrame(LinkFrameType.LINK_ERROR, byteArrayOf(e.wireCode.toByte()))

    /**
     * Adds 1 to the last payload byte of frames of the given type and passes other frames through.
     * A last byte of 127 wraps to -128 via toByte. It works on a copy, so the sender's recorded
     * frame is unchanged.
     */
    private fun flipLast(type: LinkFrameType): (LinkFrame) -> LinkFrame = { f ->
        if (f.type != type) f else LinkFrame(f.type, f.payload.copyOf().also { it[it.size - 1] = (it.last() + 1).toByte() })
    }

    @Test
    fun bothSidesAgreeOnKeyAndSasAndTheCodeReachesTheWatch() {
        val run = pair()
        val phone = run.phone as PairingOutcome.Success
        val watch = run.watch as PairingOutcome.Success
        assertArrayEquals(phone.kLink, watch.kLink)
        // The SAS is six characters long and identical on both sides.
        assertEquals(6, run.watchSas!!.length)
        assertEquals(run.phoneSas, run.watchSas)
        assertEquals(code, run.redeemed)
        assertEquals(code, watch.payload)
    }

    @Test
    fun anUnconfirmedSasAbortsBothSidesWithSasMismatch() {
        val run = pair(confirm = false)
        assertEquals(PairingOutcome.Failure(PairingError.SAS_MISMATCH), run.phone)
        assertEquals(PairingOutcome.Failure(PairingError.SAS_MISMATCH), run.watch)
        // Each side's last frame is its SAS_MISMATCH error, and the code is never redeemed.
        assertEquals(error(PairingError.SAS_MISMATCH), run.phoneSent.last())
        assertEquals(error(PairingError.SAS_MISMATCH), run.watchSent.last())
        assertNull(run.redeemed)
    }

    @Test
    fun tamperedFramesAbortWithTheirErrorFrame() {
        // A bad MAC on the SAS verdict: the watch refuses it and never sees the code.
        val mac = pair(tamperPhone = flipLast(LinkFrameType.SAS_CONFIRM))
        assertEquals(PairingOutcome.Failure(PairingError.PROTOCOL_VIOLATION), mac.watch)
        assertEquals(PairingOutcome.Failure(PairingError.PROTOCOL_VIOLATION), mac.phone)
        assertEquals(error(PairingError.PROTOCOL_VIOLATION), mac.watchSent.last())
        assertNull(mac.redeemed)
        // A nonce that does not match the watch's commitment: the phone aborts before any SAS.
        val commit = pair(tamperWatch = flipLast(LinkFrameType.REVEAL_RESPONDER))
        assertEquals(PairingOutcome.Failure(PairingError.COMMITMENT_MISMATCH), commit.phone)
        assertEquals(PairingOutcome.Failure(PairingError.COMMITMENT_MISMATCH), commit.watch)
        assertEquals(error(PairingError.COMMITMENT_MISMATCH), commit.phoneSent.last())
        // A null phoneSas shows that the phone's SAS callback never ran.
        assertNull(commit.phoneSas)
    }

    @Test
    fun aRefusedRedeemIsAckedWithoutAnErrorFrameFromTheWatch() {
        val run = pair(accept = false)
        // Both sides fail with DEVICE_SESSION_FAILED, yet the watch's last frame is CODE_ACK
        // rather than LINK_ERROR.
        assertEquals(PairingOutcome.Failure(PairingError.DEVICE_SESSION_FAILED), run.watch)
        assertEquals(PairingOutcome.Failure(PairingError.DEVICE_SESSION_FAILED), run.phone)
        assertEquals(LinkFrameType.CODE_ACK, run.watchSent.last().type)
    }

    @Test
    fun aSilentPeerEndsInLinkLost() = runBlocking {
        // The inbox is a rendezvous channel that nobody sends into, so every receive times out.
        // The unlimited outbox lets the error frame go out without blocking.
        val end = QueueTransport(Channel(), Channel(Channel.UNLIMITED)) { it }
        val outcome = PairingResponder(end, timeoutMillis = 50).run({}, { true })
        assertEquals(PairingOutcome.Failure(PairingError.LINK_LOST), outcome)
        // Exactly one frame leaves the responder: the LINK_LOST error.
        assertEquals(listOf(error(PairingError.LINK_LOST)), end.sent)
    }

    @Test
    fun aConnectThatFindsNoWatchClosesItsGattClientBeforeTheNextAttempt() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val central = BleCentralTransport(context)
        val address = "00:11:22:33:44:55"
        // No watch answers at this address, so each of the two attempts returns false.
        assertFalse(central.connect(address, 10))
        assertFalse(central.connect(address, 10))
        val device = context.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(address)
        // The shadow keeps every GATT client opened for the device. Destructuring needs two, one
        // for each attempt.
        val (first, second) = shadowOf(device).bluetoothGatts
        assertTrue(shadowOf(first).isClosed)
        // The first client was closed before the retry. The second, from the last attempt, stays
        // open.
        assertFalse(shadowOf(second).isClosed)
    }
}
