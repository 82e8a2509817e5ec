/*
 * Defines suspending send and a timed receive that returns a nullable frame; both declare
 * LinkClosedException, while close does not suspend.
 */
package net.allavan.app.native_.link.transport

import net.allavan.app.native_.link.protocol.LinkFrame

/**
 * Transport for framed link traffic.
 */
interface LinkTransport {
    @Throws(LinkClosedException::class)
    suspend fun send(frame: LinkFrame)

    @Throws(LinkClosedException::class)
    suspend fun receive(timeoutMillis: Long): LinkFrame?

    fun close()
}
