/*
 * Drives one WAudioPlayer. open checks the policy and prepares the file, togglePlay switches
 * between playing and paused, and close frees the player. prepared records whether there is a
 * player to release. allowed gates togglePlay, so after a blocked, missing or failed open every
 * toggle does nothing until the next open.
 */
package net.allavan.app.wear.ui.detail

class WPlaybackController(
  private val player: WAudioPlayer,
) {
  /** Playing reads Paused once the player has stopped by itself: the clip ended or audio focus was lost. */
  var state: WPlaybackState = WPlaybackState.Idle
    get() = if (field == WPlaybackState.Playing && !player.isPlaying) WPlaybackState.Paused else field
    private set

  private var prepared = false
  private var allowed = false

  val progressFraction: Float get() {
    val duration = player.durationMs
    if (duration <= 0L) return 0f
    // For example, position 1500 over duration 6000 gives 0.25, and the clamp keeps any position
    // overshoot within 0 to 1.
    return (player.positionMs.toFloat() / duration.toFloat()).coerceIn(0f, 1f)
  }

  val remainingMs: Long get() {
    val duration = player.durationMs
    if (duration <= 0L) return 0L
    return (duration - player.positionMs).coerceAtLeast(0L)
  }

  /**
   * An unknown duration gives 0 remaining, so this returns true before a file is prepared.
   */
  fun isNearEnd(): Boolean = remainingMs <= PLAYBACK_NEAR_END_THRESHOLD_MS

  fun open(path: String, fileExists: Boolean, isListening: Boolean) {
    if (prepared) {
      player.release()
      prepared = false
    }
    state = WPlaybackState.Idle
    // If isListening is true the result is BlockedByListening even when the file is missing, so
    // allowed is false.
    allowed = WPlaybackPolicy.canPlay(isListening, fileExists) == WPlayDecision.Allow
    if (!allowed) return
    try {
      player.prepare(path)
      prepared = true
    } catch (_: Exception) {
      state = WPlaybackState.Error
      allowed = false
    }
  }

  fun togglePlay() {
    if (!allowed) return
    // A clip that ended reads Paused here, so the next toggle calls play, which rewinds it.
    when (state) {
      WPlaybackState.Idle,
      WPlaybackState.Paused,
      -> try {
        player.play()
        state = WPlaybackState.Playing
      } catch (_: Exception) {
        state = WPlaybackState.Error
      }
      WPlaybackState.Playing -> try {
        player.pause()
        state = WPlaybackState.Paused
      } catch (_: Exception) {
        state = WPlaybackState.Error
      }
      // Error lasts until the next open or close.
      WPlaybackState.Preparing,
      WPlaybackState.Error,
      -> Unit
    }
  }

  fun close() {
    if (prepared) {
      player.release()
      prepared = false
    }
    state = WPlaybackState.Idle
  }
}
