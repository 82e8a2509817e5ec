package net.allavan.app.wear.ui.detail

import java.io.IOException

interface WAudioPlayer {
    /**
     * Declares the checked IOException so Java callers must handle it.
     */
    @Throws(IOException::class)
    fun prepare(path: String)

    fun play()

    fun pause()

    fun release()

    val positionMs: Long

    val durationMs: Long

    /** False once playback has ended or was paused from outside (audio focus lost). */
    val isPlaying: Boolean
}
