/*
 * Emits three events into a buffer with cap 2 before any sink exists, so only b and c are kept.
 * Attaching replays them in order, and d then goes straight to the sink. Sequence numbers count
 * every emit, the dropped a included, so b carries 1.
 */
package net.allavan.app.native_.bridge

import org.junit.Assert.assertEquals
import org.junit.Test

class NativeBridgeEventBufferTest {
    @Test
    fun eventsWaitUpToTheCapForASinkThenFlowInOrder() {
        val buffer = NativeBridgeEventBuffer(cap = 2)
        listOf("a", "b", "c").forEach { buffer.emit(it, mapOf("n" to it)) }
        val delivered = mutableListOf<Triple<String, Map<String, Any>, Int>>()

        buffer.attach { event, payload, sequence -> delivered += Triple(event, payload, sequence) }
        buffer.emit("d", mapOf("n" to "d"))

        assertEquals(
            listOf(Triple("b", mapOf("n" to "b"), 1), Triple("c", mapOf("n" to "c"), 2), Triple("d", mapOf("n" to "d"), 3)),
            delivered,
        )
    }
}
