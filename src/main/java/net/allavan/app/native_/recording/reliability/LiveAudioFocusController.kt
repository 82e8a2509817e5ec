/*
 * Requests and releases audio focus through AudioManager. requestFocus builds a gain request with
 * media usage, speech content and the caller's listener. abandonFocus releases focus by that same
 * listener.
 */
package net.allavan.app.native_.recording.reliability

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/**
 * 基于 [AudioManager] 的音频焦点实现。
 */
class LiveAudioFocusController(
    private val audioManager: AudioManager,
) : AudioFocusController {
    override fun requestFocus(listener: AudioManager.OnAudioFocusChangeListener): Boolean {
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            .setOnAudioFocusChangeListener(listener)
            .setWillPauseWhenDucked(true)
            .build()
        // Only AUDIOFOCUS_REQUEST_GRANTED returns true. A delayed or failed result returns false.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    override fun abandonFocus(listener: AudioManager.OnAudioFocusChangeListener) {
        // Releases focus by listener through the deprecated call, because the AudioFocusRequest
        // built in requestFocus is not kept.
        @Suppress("DEPRECATION")
        audioManager.abandonAudioFocus(listener)
    }
}
