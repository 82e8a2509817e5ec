/*
 * Treats a call as active from the AudioManager mode alone, so communication mode counts the same
 * as a phone call.
 */
package net.allavan.app.native_.recording.reliability

import android.media.AudioManager

/**
 * 默认通话状态探针实现。[AudioManager.getMode] 为 [AudioManager.MODE_IN_CALL] 或
 * [AudioManager.MODE_IN_COMMUNICATION] 时视为"通话中"。
 */
class LiveCallStateProbe(
    private val audioManager: AudioManager,
) : CallStateProbe {
    override fun isInCall(): Boolean {
        val mode = audioManager.mode
        // Normal and ringtone modes return false.
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
    }
}
