package net.allavan.app.native_.recording.reliability

/**
 * It is private to this file, so it does not clash with other TAG constants in the package.
 */
private const val TAG = "InterruptionRecoveryLoop"
