package net.allavan.app.wear.recording

import net.allavan.app.native_.recording.capture.LiveAudioCapture
import net.allavan.app.native_.recording.metering.MeteringComputer
import net.allavan.app.native_.recording.reliability.WatchdogProbe

/** [WatchdogProbe] reading the current segment size from the audio capture and the power level from the metering computer. */
internal class CaptureWatchdogProbe(
    private val audioCapture: LiveAudioCapture,
    private val meteringComputer: MeteringComputer,
) : WatchdogProbe {
    /**
     * Queried on every call; nothing is cached between probes.
     */
    override fun currentSegmentSizeBytes(): Long = audioCapture.currentSegmentSizeBytes()

    /**
     * Passed through unchanged; any averaging is done by the metering computer.
     */
    override fun currentPowerDbfs(): Double = meteringComputer.lastAveragePowerDbfs
}
