package net.allavan.app.native_.recording.orchestrator

/**
 * File-private, so other files must declare their own TAG.
 */
private const val TAG = "RecordingOrchestrator"
