/*
 * Supplies the watchdog with the current segment size and audio power in dBFS.
 */
package net.allavan.app.native_.recording.reliability

interface WatchdogProbe {
    fun currentSegmentSizeBytes(): Long
    fun currentPowerDbfs(): Double
}
