/*
 * Recorder visual phases, where WearRecorderPresentation shows the timer only for the last two.
 */
package net.allavan.app.wear.ui.state

enum class WearRecorderVisualState {
  Idle,
  Starting,
  Recovering,
  Recording,
  HoldHint,
}
