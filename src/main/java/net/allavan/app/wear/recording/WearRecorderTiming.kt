/*
 * Holds the two timing scalars taken from a listening snapshot and turns them into an
 * elapsed-recording figure for an instant the caller supplies. The watch face can therefore
 * recompute the duration locally on each tick instead of waiting for a new snapshot.
 */
package net.allavan.app.wear.recording

import net.allavan.app.native_.recording.presentation.ListeningPresentationSnapshot

/**
 * 表盘已录时长的轻量展示态，从统一录音层的 [ListeningPresentationSnapshot] 提取的两个标量：
 * [accumulatedRecordingMs]（已冻结的录音累计毫秒）与
 * [recordingRunningSinceMs]（当前运行段的起点；`null` = 未在运行）。
 *
 * 已录时长为 `accumulatedRecordingMs + (now - recordingRunningSinceMs)`（运行中）
 * 或直接等于 `accumulatedRecordingMs`（未在运行）。
 */
data class WearRecorderTiming(
    val accumulatedRecordingMs: Long,
    val recordingRunningSinceMs: Long?,
) {
    /** 在给定 [nowMs] 时刻计算已录毫秒；未在运行时为 [accumulatedRecordingMs]；时钟回拨时差值钳到 0。 */
    fun elapsedMsAt(nowMs: Long): Long {
        val since = recordingRunningSinceMs
        return if (since != null) {
            // Example: accumulated 5000, since 10000 and now 12500 gives 7500; now 9000 gives 5000
            // because the negative gap is clamped to zero.
            accumulatedRecordingMs + (nowMs - since).coerceAtLeast(0L)
        } else {
            accumulatedRecordingMs
        }
    }

    companion object {
        val IDLE = WearRecorderTiming(accumulatedRecordingMs = 0L, recordingRunningSinceMs = null)

        fun of(snapshot: ListeningPresentationSnapshot?): WearRecorderTiming {
            // A missing snapshot maps to the shared IDLE value, so elapsedMsAt then always returns
            // 0.
            if (snapshot == null) return IDLE
            return WearRecorderTiming(
                accumulatedRecordingMs = snapshot.accumulatedRecordingMs,
                recordingRunningSinceMs = snapshot.recordingRunningSinceMs,
            )
        }
    }
}
