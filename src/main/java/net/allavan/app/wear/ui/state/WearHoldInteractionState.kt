/*
 * Snapshot of the hold overlay, where isPressing is true only after PressStarted.
 */
package net.allavan.app.wear.ui.state

data class WearHoldInteractionState(
  val overlayVisible: Boolean,
  val progress: Float,
  val isPressing: Boolean = false,
)
