/*
 * Reasons a start attempt is blocked, with one case for each distinct message.
 */
package net.allavan.app.wear.ui.state

enum class WearStartBlockedPresentation {
  WatchPairingRequired,
  AuthTemporaryUnavailable,
  RecorderStartFailed,
  InsufficientStorage,
  MicrophonePermissionDenied,
}
