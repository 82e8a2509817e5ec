/*
 * Port reporting whether the microphone is really usable. The AlwaysAvailable implementation
 * answers true without checking anything.
 */
package net.allavan.app.native_.recording.reliability

private const val TAG = "MicAvailabilityProbe"

/**
 * 麦克风“真实可用性”探测端口。
 *   - [AlwaysAvailable]：恒视为可用。
 */
internal interface MicAvailabilityProbe {
    suspend fun isMicAvailable(): Boolean

    object AlwaysAvailable : MicAvailabilityProbe {
        override suspend fun isMicAvailable(): Boolean = true
    }
}
