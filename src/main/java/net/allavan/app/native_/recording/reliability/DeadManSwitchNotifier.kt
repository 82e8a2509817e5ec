package net.allavan.app.native_.recording.reliability

/**
 * 心跳式死人开关的调度接口。
 */
interface DeadManSwitchNotifier {
    /** 排定心跳，[leaseSeconds] 为租约秒数。 */
    fun scheduleHeartbeat(
        elapsedMs: Long,
        leaseSeconds: Long,
    )

    /** 取消心跳。 */
    fun cancelHeartbeat()
}
