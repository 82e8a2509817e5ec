/*
 * Builds a completed marker from the segment files on disk. For each recording directory from
 * PathIsolation, it lists the `.aac` files under `segments/`. Each file name is turned into an
 * epoch-millisecond id through RecordingFilename, and the file size is recorded with it. Files
 * whose name yields no id are dropped.
 */
package net.allavan.app.native_.recording.qa

import java.io.File
import net.allavan.app.native_.recording.persistence.PathIsolation
import net.allavan.app.native_.recording.persistence.RecordingFilename

/**
 * 扫描各录音目录 `segments/` 下的 `.aac` 段文件(文件名 → epochMillis + 大小),
 * 生成 status 为 completed 的 marker。
 */
object QaRecoveryProbe {
    fun scan(
        pathIsolation: PathIsolation,
        runId: String,
        nowMs: Long,
    ): QaScenarioMarker {
        // flatMap merges every recording directory into one list, so segments from different
        // recordings end up in a single array.
        val segments =
            pathIsolation.listRecordingDirs().flatMap { dir ->
                val segmentsDir = File(dir, "segments")
                // For a missing directory listFiles returns null, and that becomes an empty list,
                // so that directory adds nothing.
                val files = segmentsDir.listFiles { f -> f.isFile && f.name.endsWith(".aac") }?.toList().orEmpty()
                files.mapNotNull { f ->
                    RecordingFilename.epochMillisOf(f.name)?.let { epochMs ->
                        QaSegment(
                            segmentId = epochMs,
                            sizeBytes = f.length(),
                            durationMs = null, // 不计算时长。
                        )
                    }
                }
            }
        // 按 segmentId 升序,顺序稳定。
        val sortedSegments =
            if (segments.size > 1) segments.sortedBy { it.segmentId } else segments
        // The marker has no recording id and no events, and endedAtMs is the nowMs passed in.
        return QaScenarioMarker(
            runId = runId,
            status = "completed",
            recordingId = null,
            endedAtMs = nowMs,
            segments = sortedSegments,
            events = emptyList(),
        )
    }
}
