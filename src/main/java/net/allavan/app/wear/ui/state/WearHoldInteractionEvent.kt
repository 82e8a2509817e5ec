/*
 * Events fed to WearHoldInteraction.reduce, where each one selects a fixed branch.
 */
package net.allavan.app.wear.ui.state

enum class WearHoldInteractionEvent {
  PressStarted,
  PressEndedBeforeThreshold,
  HoldCompleted,
  LingerExpired,
  FadeOutCompleted,
}
