package net.allavan.app.native_.recording.reliability

import android.media.AudioManager

/**
 * 音频焦点控制。
 */
interface AudioFocusController {
    /**
     * 申请（录音方）音频焦点。
     * @return true 表示已获得焦点。
     */
    fun requestFocus(listener: AudioManager.OnAudioFocusChangeListener): Boolean

    /** 释放音频焦点。 */
    fun abandonFocus(listener: AudioManager.OnAudioFocusChangeListener)
}
