/*
 * Declares the notifications used for an interrupted recording: three suspending post and dismiss
 * calls, one plain dismissal and a NoOp object that does nothing for each.
 */
package net.allavan.app.native_.recording.reliability

/**
 * 中断提示与 dead-switch banner 的通知端口。
 */
interface InterruptionNotifier {
    suspend fun postUnresolved(recordingId: String)

    suspend fun postTerminal(recordingId: String, reason: String)

    suspend fun dismissDeadSwitchBanner()

    /**
     * This is the only non-suspending member, so it can be called outside a coroutine.
     */
    fun dismissInterruptionAlert()

    /** 空实现，不发出任何通知。 */
    object NoOp : InterruptionNotifier {
        override suspend fun postUnresolved(recordingId: String) = Unit
        override suspend fun postTerminal(recordingId: String, reason: String) = Unit
        override suspend fun dismissDeadSwitchBanner() = Unit
        override fun dismissInterruptionAlert() = Unit
    }
}
