/*
 * Plays one local audio file at a time through an Android MediaPlayer and holds transient audio
 * focus while it plays. prepare drops any earlier player and focus request, then builds a new
 * player and prepares it synchronously. play rewinds the clip when it is near its end, requests
 * focus and starts the player. release gives up focus and the player. The position, duration and
 * playing properties read 0 or false when there is no player or when it throws.
 */
package net.allavan.app.wear.ui.detail

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import net.allavan.app.native_.logging.AppLog

class WMediaPlayerAudioPlayer(context: Context) : WAudioPlayer {
  private val appContext = context.applicationContext
  private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val log = AppLog.tag("wear.detail_playback")
  private var mediaPlayer: MediaPlayer? = null
  private var focusRequest: AudioFocusRequest? = null

  override val positionMs: Long
    get() = runCatching { mediaPlayer?.currentPosition?.toLong() }.getOrNull() ?: 0L

  override val durationMs: Long
    get() = runCatching { mediaPlayer?.duration?.toLong() }.getOrNull() ?: 0L

  override val isPlaying: Boolean
    get() = runCatching { mediaPlayer?.isPlaying }.getOrNull() ?: false

  override fun prepare(path: String) {
    // Releasing first means a second prepare call never leaves the earlier player or focus request
    // behind.
    release()
    val player = MediaPlayer()
    try {
      player.setAudioAttributes(audioAttributes())
      player.setDataSource(path)
      player.prepare()
      // The field is set only after prepare succeeds, so a failed prepare leaves no player and the
      // getters read 0 or false.
      mediaPlayer = player
    } catch (error: Exception) {
      // The half-built player is freed and the original exception is rethrown, so
      // WPlaybackController.open can switch to Error.
      runCatching { player.release() }
      throw error
    }
  }

  override fun play() {
    val player = mediaPlayer ?: return
    // Restart from the beginning when playback has (nearly) reached the end.
    if (player.duration > 0 && player.duration - player.currentPosition <= PLAYBACK_NEAR_END_THRESHOLD_MS) {
      // For example, with duration 10000 and position 9800, 200 ms remain, which is at most 300,
      // so playback starts again from 0.
      runCatching { player.seekTo(0) }
    }
    // A denied focus request is only logged, so playback still starts.
    requestAudioFocus()
    // start is not wrapped, so an illegal-state failure reaches the controller, which then sets
    // Error.
    player.start()
  }

  override fun pause() {
    runCatching { mediaPlayer?.pause() }
  }

  override fun release() {
    abandonAudioFocus()
    mediaPlayer?.let { runCatching { it.release() } }
    mediaPlayer = null
  }

  private fun audioAttributes(): AudioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()

  private fun requestAudioFocus() {
    // Each call builds a new request and replaces the stored one, which abandonAudioFocus later
    // gives up.
    val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(audioAttributes()).setOnAudioFocusChangeListener(focusChangeListener).build()
    focusRequest = request
    val result = audioManager.requestAudioFocus(request)
    if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) log.warn("wear.detail_playback_focus_denied", mapOf("result" to result.toString()))
  }

  private fun abandonAudioFocus() {
    focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
    focusRequest = null
  }

  // Pauses playback whenever audio focus is lost, transiently or permanently.
  private val focusChangeListener =
    AudioManager.OnAudioFocusChangeListener { focusChange ->
      if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
        // This pause bypasses the controller; its state getter sees isPlaying false and reports
        // Paused.
        runCatching { if (mediaPlayer?.isPlaying == true) mediaPlayer?.pause() }
      }
    }
}
