/*
 * Start notice cases, kept separate from the blocking reasons in WearStartBlockedPresentation.
 */
package net.allavan.app.wear.ui.state

enum class WearStartNoticePresentation {
  AlreadyRecording,
  RecordingStarting,
  RecordingRecovering,
  RecordingEnding,
  RecordingStateRepairing,
}
