package net.allavan.app.native_.recording.qa

import kotlin.math.log10
import kotlin.math.sqrt

/**
 * PCM 零样本探针的纯算法(均无副作用)。
 */
object QaPcmSampling {
    /** 兜底帧时长(ms)。 */
    const val FALLBACK_FRAME_MS: Int = 20

    /**
     * 从 AudioRecord 信息推出名义帧时长(ms)。每 sampleRate 个 short = 1 秒;
     * sampleRate 或 buffer 非法时 fallback 到 [FALLBACK_FRAME_MS]。
     */
    fun nominalFrameMs(
        sampleRate: Int,
        minBufferSizeBytes: Int,
    ): Int {
        if (sampleRate <= 0 || minBufferSizeBytes <= 0) return FALLBACK_FRAME_MS
        // A 16-bit sample takes 2 bytes, so 640 bytes at 16000 Hz are 320 shorts: 320 * 1000 / 16000
        // = 20 ms.
        val shortsPerBuffer = minBufferSizeBytes / 2
        val ms = (shortsPerBuffer * 1000L / sampleRate).toInt()
        // A buffer shorter than 1 ms truncates to 0 and falls back.
        return if (ms > 0) ms else FALLBACK_FRAME_MS
    }

    /**
     * 计算 buf[0, len) 的 dBFS,仅读前 len 个样本。
     * 静音返回 [Double.NEGATIVE_INFINITY]。
     */
    fun dbfs(
        buf: ShortArray,
        len: Int,
    ): Double {
        if (len <= 0) return Double.NEGATIVE_INFINITY
        var sumSq = 0.0
        // len must not exceed buf.size, or indexing throws.
        for (i in 0 until len) {
            val s = buf[i].toDouble()
            sumSq += s * s
        }
        val rms = sqrt(sumSq / len)
        if (rms == 0.0) return Double.NEGATIVE_INFINITY
        // An RMS of 3276.8 gives -20 dBFS; full scale, 32768, gives 0.
        return 20.0 * log10(rms / 32768.0)
    }
}
