/*
 * Finds the longest stretch of speech in per-frame dBFS levels, in ms. Frames below the threshold
 * are silent, and a silent gap ends a stretch only once it reaches minSilenceMs.
 */
package net.allavan.app.native_.recording.qa

import kotlin.math.max

/**
 * 跟踪每帧样本 dBFS,统计最长语音段(ms)。短于 minSilenceMs 的间隙仍算同一语音段(不断开累积)。
 */
object LongestSpeechCalculator {
    // 帧时长(ms):20ms
    const val FRAME_MS: Int = 20

    // 静音阈值 dBFS
    const val SILENCE_THRESHOLD_DB: Double = -30.0

    // 只有累计静音 ≥ minSilenceMs 才中断语音段
    const val MIN_SILENCE_MS: Int = 500

    /** 返回最长语音段(ms),frameDbs 为各帧 dBFS。 */
    fun longestRunMs(
        frameDbs: List<Double>,
        frameMs: Int = FRAME_MS,
        silenceThresholdDb: Double = SILENCE_THRESHOLD_DB,
        minSilenceMs: Int = MIN_SILENCE_MS,
    ): Int {
        if (frameMs <= 0 || frameDbs.isEmpty()) return 0
        var longestFrames = 0
        var currentFrames = 0
        var silenceFrames = 0
        // 本段静音已断开语音段后,后续静音帧不再计数,直到下一语音帧;开头尚无语音段,首段静音同样不计
        var broken = true
        for (db in frameDbs) {
            if (db < silenceThresholdDb) {
                // 静音帧,累计静音直到达到阈值
                if (!broken) {
                    silenceFrames += 1
                    // With 20 ms frames and 500 ms, the 25th silent frame in a row ends the
                    // stretch, and those 25 frames are not added to it.
                    if (silenceFrames * frameMs >= minSilenceMs) {
                        longestFrames = max(longestFrames, currentFrames)
                        broken = true
                        currentFrames = 0
                        silenceFrames = 0
                    }
                }
            } else {
                // 语音帧,短间隙的静音帧一并累进当前语音段
                currentFrames += silenceFrames + 1
                silenceFrames = 0
                broken = false
            }
        }
        // Silence after the last speech frame is never added, so 10 speech, 10 silent and 5 speech
        // frames give 10 + 11 + 4 = 25 frames, which is 500 ms.
        longestFrames = max(longestFrames, currentFrames)
        return longestFrames * frameMs
    }
}
