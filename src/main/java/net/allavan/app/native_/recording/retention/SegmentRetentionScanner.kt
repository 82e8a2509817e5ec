/*
 * Picks which recording directories to examine from the mode, walks each one's segments folder for
 * files that RecordingFilename accepts as segments, looks up each file's upload state, and passes
 * state, age and free space to RetentionDecision. The clock and the free-space reading are taken
 * once per scan and shared by every segment in that scan. PressureRelief skips the directory walk
 * entirely and only compares free space against a target.
 */
package net.allavan.app.native_.recording.retention

import android.util.Log
import java.io.File
import java.io.FileFilter
import net.allavan.app.native_.recording.persistence.PathIsolation
import net.allavan.app.native_.recording.persistence.RecordingFilename

private const val TAG = "SegmentRetentionScanner"

/**
 * 录音分段保留扫描器，三种清理场景共用 [scan] 入口。
 *
 * 三个模式（一个 scan 方法，三种 RetentionMode）：
 * - [RetentionMode.Full] — 扫描全部录音目录；
 * - [RetentionMode.Incremental] — 只扫描 [RetentionMode.Incremental.recordingId] 对应的录音目录；
 * - [RetentionMode.PressureRelief] — 空闲空间不足时仅告警，不删除任何分段。
 *
 * 每个分段由 [RetentionDecision.decide] 判定；无上传状态的分段直接跳过。
 * 所有判定结果均不执行删除。
 */
class SegmentRetentionScanner(
    private val pathIsolation: PathIsolation,
    private val ledgerQuery: UploadLedgerQuery,
    private val diskProvider: DiskSpaceProvider,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * 执行清理扫描（同步阻塞）；[mode] 决定扫描范围。
     */
    fun scan(mode: RetentionMode) {
        // Captured once, so all segments in one scan are aged against the same instant.
        val now = clock()
        when (mode) {
            is RetentionMode.Full -> performFullScan(now, currentFreeBytes())
            is RetentionMode.Incremental -> performIncrementalScan(mode.recordingId, now, currentFreeBytes())
            is RetentionMode.PressureRelief -> performPressureRelief(mode.targetBytes)
        }
    }

    /**
     * If the free-space read throws, Long.MAX_VALUE stands in, so decisions see ample space
     * instead of the scan failing.
     */
    private fun currentFreeBytes(): Long =
        runCatching { diskProvider.freeBytes() }.getOrDefault(Long.MAX_VALUE)

    // ------------ 模式实现 ------------

    private fun performFullScan(now: Long, freeBytes: Long) {
        for (recDir in pathIsolation.listRecordingDirs()) {
            scanRecordingDir(recDir, now, freeBytes)
        }
    }

    private fun performIncrementalScan(recordingId: String, now: Long, freeBytes: Long) {
        val recDir = pathIsolation.recordingDir(recordingId)
        // A recording without a directory makes the incremental scan a no-op.
        if (!recDir.isDirectory) return
        scanRecordingDir(recDir, now, freeBytes)
    }

    /**
     * Pressure relief — 不做实际删除。
     *
     * 读取 [DiskSpaceProvider.freeBytes]（读取失败视为空间充足），若低于 [targetBytes]
     * 仅 `Log.w` 告警，等待用户手动删除。
     */
    private fun performPressureRelief(targetBytes: Long) {
        val free = runCatching { diskProvider.freeBytes() }.getOrDefault(Long.MAX_VALUE)
        // Example: free 500 MB against a 1 GB target logs the warning; free exactly equal to the
        // target returns silently.
        if (free >= targetBytes) return
        Log.w(
            TAG,
            "pressureRelief 目标未达成：Spec R 起录音段零自动删除，无法通过自动删除腾出空间，" +
                "等待用户在录音文件页手动删除 [targetBytes=$targetBytes]",
        )
    }

    // ------------ 核心：扫描单条录音目录 ------------

    private fun scanRecordingDir(recDir: File, now: Long, freeBytes: Long) {
        val segmentsDir = File(recDir, "segments")
        // Recordings with no segments folder contribute nothing.
        if (!segmentsDir.isDirectory) return

        for (aacFile in listAacFiles(segmentsDir)) {
            val filename = aacFile.name
            // 无上传状态的分段直接跳过
            val ledgerState = ledgerQuery.stateOf(filename) ?: continue
            // 优先用文件名中的时间戳计算时长，否则退回文件修改时间
            val ageMillis = now - (RecordingFilename.epochMillisOf(filename) ?: aacFile.lastModified())
            val decision = RetentionDecision.decide(
                state = ledgerState,
                ageMs = ageMillis,
                freeBytes = freeBytes,
            )
            applyDecision(decision, aacFile, filename)
        }
    }

    private fun applyDecision(decision: RetentionDecision, aacFile: File, filename: String) {
        // 所有判定结果都保留文件，不执行删除。
        when (decision) {
            is RetentionDecision.Keep -> Unit
            RetentionDecision.PROCESSING -> Unit
            RetentionDecision.WAIT_POLICY -> Unit
            RetentionDecision.RETAIN -> Unit
            RetentionDecision.PURGE -> Unit
        }
    }

    /**
     * listFiles returns null when the directory cannot be read, and orEmpty turns that into an
     * empty list; the file order is not guaranteed.
     */
    private fun listAacFiles(dir: File): List<File> =
        dir.listFiles(
            FileFilter { f ->
                f.isFile && RecordingFilename.isSegment(f.name)
            },
        )?.toList().orEmpty()
}
