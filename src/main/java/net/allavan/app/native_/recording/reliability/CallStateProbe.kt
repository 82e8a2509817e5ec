package net.allavan.app.native_.recording.reliability

/**
 * 通话状态探针，作为可测试的接缝。
 */
interface CallStateProbe {
    /** 当前是否处于通话中。 */
    fun isInCall(): Boolean
}
