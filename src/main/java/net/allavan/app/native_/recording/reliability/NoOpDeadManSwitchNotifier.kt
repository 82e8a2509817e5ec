/*
 * Singleton usable wherever a DeadManSwitchNotifier is needed. The elapsed time and lease seconds
 * passed in are ignored.
 */
package net.allavan.app.native_.recording.reliability

/**
 * 不做任何事的 [DeadManSwitchNotifier]：两个心跳钩子均为 no-op。
 */
internal object NoOpDeadManSwitchNotifier : DeadManSwitchNotifier {
    override fun scheduleHeartbeat(elapsedMs: Long, leaseSeconds: Long) = Unit
    override fun cancelHeartbeat() = Unit
}
