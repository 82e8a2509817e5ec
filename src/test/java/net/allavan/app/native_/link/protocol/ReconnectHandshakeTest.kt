/*
 * Runs ReconnectHandshake.asWatch and asPhone against each other over unlimited in-memory
 * channels. Each side returns a session key, or null on failure. Equal link keys must give equal
 * non-null session keys. Different keys must fail both ends.
 */
package net.allavan.app.native_.link.protocol

import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import net.allavan.app.native_.link.transport.LinkTransport
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class ReconnectHandshakeTest {
    /** One end of an in-memory link: sends into [outbound], receives from [inbound]. */
    private class End(private val outbound: Channel<LinkFrame>, private val inbound: Channel<LinkFrame>) : LinkTransport {
        /**
         * Only frame types are recorded, enough to check the order of frames the watch sent.
         */
        val sent = mutableListOf<LinkFrameType>()
        override suspend fun send(frame: LinkFrame) { sent += frame.type; outbound.send(frame) }
        override suspend fun receive(timeoutMillis: Long): LinkFrame? = withTimeoutOrNull(timeoutMillis) { inbound.receive() }
        override fun close() = Unit
    }

    private fun handshake(watchKey: ByteArray, phoneKey: ByteArray): Triple<ByteArray?, ByteArray?, End> = runBlocking {
        val toPhone = Channel<LinkFrame>(Channel.UNLIMITED)
        val toWatch = Channel<LinkFrame>(Channel.UNLIMITED)
        val watchEnd = End(toPhone, toWatch)
        val watch = async { ReconnectHandshake.asWatch(watchEnd, watchKey, timeoutMillis = 2_000) }
        val phone = async { ReconnectHandshake.asPhone(End(toWatch, toPhone), phoneKey, timeoutMillis = 2_000) }
        Triple(watch.await(), phone.await(), watchEnd)
    }

    @Test
    fun endsHoldingTheSameLinkKeyAgreeOnASessionKey() {
        // Bytes 0 to 31. The phone gets a copy, so agreement depends on equal contents, not a
        // shared array.
        val kLink = ByteArray(32) { it.toByte() }
        val (watch, phone, _) = handshake(kLink, kLink.copyOf())
        assertNotNull(watch)
        assertArrayEquals(watch, phone)
    }

    @Test
    fun aWrongLinkKeyAbortsBothEndsBeforeTheWatchProvesItself() {
        // A key of all 1s against a key of all 2s.
        val (watch, phone, watchEnd) = handshake(ByteArray(32) { 1 }, ByteArray(32) { 2 })
        assertNull(watch)
        assertNull(phone)
        // The watch sent its challenge and then an error frame, and nothing else.
        assertEquals(listOf(LinkFrameType.RECONNECT_CHALLENGE, LinkFrameType.LINK_ERROR), watchEnd.sent)
    }
}
