package net.allavan.app.native_.bridge

/**
 * Native→web event buffer.
 *
 * Every event gets a sequence number when it is emitted. Until a [Sink] is attached, events are
 * kept FIFO (at most [cap], oldest dropped first); [attach] flushes them in order, after which
 * events are delivered directly.
 */
class NativeBridgeEventBuffer(private val cap: Int = 256) {

    fun interface Sink {
        fun deliver(event: String, payload: Map<String, Any>, sequence: Int)
    }

    private data class Pending(val event: String, val payload: Map<String, Any>, val seq: Int)

    private val lock = Any()
    private var nextSeq: Int = 0
    private val pending = ArrayDeque<Pending>()
    private var sink: Sink? = null

    /** Buffer an event; delivers immediately if a sink is attached, else on [attach]. */
    fun emit(event: String, payload: Map<String, Any>) {
        val toDeliver: Pending? = synchronized(lock) {
            // The number is taken under the lock, so it follows emit order even when buffered
            // events are later dropped.
            val seq = nextSeq
            nextSeq += 1
            val current = sink
            if (current == null) {
                pending.addLast(Pending(event, payload, seq))
                // Dropping the oldest leaves gaps at the front: 300 events before attach with cap
                // 256 leaves sequences 44 to 299.
                while (pending.size > cap) pending.removeFirst()
                null
            } else {
                Pending(event, payload, seq)
            }
        }
        // Delivery runs outside the lock, so a sink that emits again does not block on it.
        toDeliver?.let { sink?.deliver(it.event, it.payload, it.seq) }
    }

    /** Attach the delivery sink and flush the buffered events in order. */
    fun attach(sink: Sink) {
        val backlog: List<Pending>
        synchronized(lock) {
            this.sink = sink
            backlog = pending.toList()
            pending.clear()
        }
        for (item in backlog) sink.deliver(item.event, item.payload, item.seq)
    }
}
