/*
 * These are the outcomes of WPlaybackPolicy.canPlay, and only Allow lets the controller prepare a
 * file.
 */
package net.allavan.app.wear.ui.detail

sealed interface WPlayDecision {
  data object Allow : WPlayDecision

  data object BlockedByListening : WPlayDecision

  data object FileMissing : WPlayDecision
}
