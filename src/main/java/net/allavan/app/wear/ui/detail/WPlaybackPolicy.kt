/*
 * Listening is checked first, so it outranks a missing file.
 */
package net.allavan.app.wear.ui.detail

object WPlaybackPolicy {
  fun canPlay(isListening: Boolean, fileExists: Boolean): WPlayDecision =
    when {
      isListening -> WPlayDecision.BlockedByListening
      !fileExists -> WPlayDecision.FileMissing
      else -> WPlayDecision.Allow
    }
}
