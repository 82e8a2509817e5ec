/*
 * Turns audio focus changes into interruption callbacks. start asks the controller for focus with
 * a fresh listener, and that listener reports transient, duckable and permanent losses to onBegan
 * with a kind string, and a regained focus to onEnded. start, stop and requestFocus all change the
 * stored listener under one lock, so they cannot interleave.
 */
package net.allavan.app.native_.recording.reliability

import android.media.AudioManager

class SessionInterruptionHandler(
    private val focusController: AudioFocusController,
    private val onBegan: (kind: String) -> Unit,
    private val onEnded: () -> Unit,
) {
    private val lock = Any()
    @Volatile
    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null

    /**
     * Abandons any held focus first, so calling start again never leaves an old listener
     * registered; returns whether the new request was granted.
     */
    fun start(): Boolean = synchronized(lock) {
        stopLocked()
        requestAndRegisterLocked(newListenerLocked())
    }

    fun stop() {
        synchronized(lock) { stopLocked() }
    }

    /** Asks for audio focus again (recovery after an interruption); true when it was granted. */
    fun requestFocus(): Boolean = start()

    private fun newListenerLocked(): AudioManager.OnAudioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange -> handleFocusChange(focusChange) }

    private fun requestAndRegisterLocked(
        listener: AudioManager.OnAudioFocusChangeListener,
    ): Boolean {
        val requested = focusController.requestFocus(listener)
        if (requested) {
            // Stored only when focus is granted, so stop abandons only focus that was actually
            // held.
            focusListener = listener
        }
        return requested
    }

    private fun stopLocked() {
        val listener = focusListener ?: return
        focusController.abandonFocus(listener)
        focusListener = null
    }

    private fun handleFocusChange(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> onBegan("audio_loss_transient")
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> onBegan("audio_loss_transient_can_duck")
            AudioManager.AUDIOFOCUS_LOSS -> onBegan("audio_loss")
            AudioManager.AUDIOFOCUS_GAIN -> onEnded()
            else -> Unit
        }
    }
}
