/*
 * These are the states of WPlaybackController; the controller itself never sets Preparing.
 */
package net.allavan.app.wear.ui.detail

enum class WPlaybackState {
  Idle,
  Preparing,
  Playing,
  Paused,
  Error,
}
