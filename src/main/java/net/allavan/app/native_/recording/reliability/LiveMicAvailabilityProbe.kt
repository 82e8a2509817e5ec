/*
 * Checks whether the microphone actually delivers audio by opening a small 16 kHz mono 16-bit
 * capture, waiting settleDelayMs, and asking the configuration source whether that capture's
 * session is marked silenced. Only a silenced match reports unavailable. Setup failures and other
 * exceptions count as available, while cancellation is rethrown. The probe recorder is stopped and
 * released on every exit path.
 */
package net.allavan.app.native_.recording.reliability

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * 真实麦克风可用性探测：起一个最小 [AudioRecord]，等一拍后查本会话 silenced 标记。
 *
 * 探测过程异常（API 不支持、设备差异）一律按“可用”处理，不可用仅来自静音标位。
 */
internal class LiveMicAvailabilityProbe(
    private val configSource: CaptureConfigSource,
    private val settleDelayMs: Long = DEFAULT_SETTLE_DELAY_MS,
) : MicAvailabilityProbe {

    override suspend fun isMicAvailable(): Boolean {
        var probe: AudioRecord? = null
        return try {
            val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, ENCODING)
            // A non-positive value is an error code from the platform rather than a size, so no
            // recorder can be built from it.
            if (minBuffer <= 0) {
                Log.w("MicAvailabilityProbe", "getMinBufferSize=$minBuffer，无法探测，按可用处理")
                return true
            }
            probe = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                CHANNEL_CONFIG,
                ENCODING,
                minBuffer,
            )
            if (probe.state != AudioRecord.STATE_INITIALIZED) {
                Log.w("MicAvailabilityProbe", "探测用 AudioRecord 初始化失败（state=${probe.state}），按可用处理")
                return true
            }
            probe.startRecording()
            if (probe.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                Log.w("MicAvailabilityProbe", "探测用 AudioRecord 未进入录制态，按可用处理")
                return true
            }
            // 先取 sessionId，供等待后与录制配置比对
            val sessionId = probe.audioSessionId
            // 等待系统更新录制配置
            delay(settleDelayMs)
            // Matching on the probe's own session id ignores silenced flags that belong to other
            // captures.
            val silenced = configSource.current().any { it.sessionId == sessionId && it.silenced }
            if (silenced) Log.d("MicAvailabilityProbe", "mic_probe: 仍被静音 [sessionId=$sessionId]")
            !silenced
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MicAvailabilityProbe", "麦克风探测异常，按可用处理", e)
            true
        } finally {
            // Each cleanup call is wrapped separately, so a failing stop still lets release run.
            runCatching { probe?.stop() }
            runCatching { probe?.release() }
        }
    }

    companion object {
        const val DEFAULT_SETTLE_DELAY_MS = 150L
        private const val SAMPLE_RATE = 16_000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
    }
}
