/*
 * Wipes the watch's local recordings in a fixed order. It deletes every file under the recordings
 * root through the sweeper, drops upload-queue entries only for files that were actually deleted,
 * and deletes the queue file and its .tmp sibling only when no recording file was kept. It then
 * removes subdirectories while keeping the root, and counts the file outcomes into a WipeSummary
 * that is logged. The call ends by throwing if any file was skipped by the active guard.
 */
package net.allavan.app.wear.recording

import android.content.Context

import java.io.File

import kotlinx.coroutines.CoroutineScope

import net.allavan.app.native_.recording.persistence.PathIsolation
import net.allavan.app.native_.sweeper.DeleteOutcome

/**
 * Failed deletions do not throw; only SkippedActive outcomes raise IncompleteWipeException, so a
 * caller that catches it never receives the summary object.
 */
internal suspend fun CoroutineScope.wipeLocalRecordingsBlock(context: Context): WearRecordingLayer.WipeSummary {
                val appContext = context.applicationContext
                val sweeper = WearRecordingLayer.obtainSweeper(appContext)
                val isolation = PathIsolation(appContext.filesDir)
                val recordingsRoot = isolation.recordingsRoot

                // 1) 先删磁盘录音文件（删完才动 queue）
                // walkBottomUp() 做 post-order 遍历，不限深度——
                // 任意层级嵌套都会被遍历到。再 filter { isFile } 限定只删文件。
                val activePaths: List<String> = recordingsRoot.walkBottomUp()
                    .filter { it.isFile }
                    .map { WearRecordingLayer.canonicalOrAbsolute(it) }
                    .toList()

                // Skipping the sweeper on an empty list leaves outcomes empty, so the later all
                // check is vacuously true and the queue files are deleted.
                val outcomes: List<Pair<String, DeleteOutcome>> = if (activePaths.isEmpty()) {
                    emptyList()
                } else {
                    sweeper.deletePaths(activePaths, WearRecordingLayer.sweepContextFor(appContext))
                }
                // 2) 只把真正删除（Deleted）的 entry 从 queue 清掉，
                //    其余结果（如 SkippedActive）的 entry 保留。
                val queueRemovable = outcomes
                    .filter { (_, o) -> o == DeleteOutcome.Deleted }

                // 单步清理 queue：失败只记日志，不阻塞后续清理。
                if (queueRemovable.isNotEmpty()) {
                    // If uploadExecutorRef is null, the safe call makes this a silent no-op. Any
                    // exception is only logged, so the queue-file and subdirectory steps still
                    // run.
                    runCatching {
                        WearRecordingLayer.uploadExecutorRef?.removeEntriesForFilePaths(queueRemovable.map { it.first }.toSet())
                    }.onFailure { e ->
                        log.warn(
                            "wear.unbind_wipe_queue_cleanup_failed",
                            mapOf("error" to e.toString()),
                        )
                    }
                }
                // 3) queue 文件本体 + 同目录下的 .tmp 文件。
                val queueFile = WearRecordingLayer.uploadQueueFileOf(appContext)
                // The temporary file is the queue's name plus .tmp in the same directory, e.g. a
                // queue named q.json pairs with q.json.tmp.
                val queueTmp = File(queueFile.parentFile, queueFile.name + ".tmp")
                val queuePaths: List<String> = listOf(queueFile, queueTmp)
                    .filter { it.exists() }
                    .map { WearRecordingLayer.canonicalOrAbsolute(it) }
                // The queue goes only when no recording file was kept: a skipped or failed file's
                // entry must stay on disk so its upload still happens after a restart.
                if (queuePaths.isNotEmpty() && outcomes.all { (_, o) -> o == DeleteOutcome.Deleted || o == DeleteOutcome.NotFound }) {
                    // The outcomes of this deletion are discarded and never reach the summary
                    // counts.
                    sweeper.deletePaths(
                        queuePaths,
                        WearRecordingLayer.sweepContextFor(appContext),
                    )
                }
                // 再删 recordings 根下的子目录（walkBottomUp 保证子目录先于父目录），根目录本身保留。
                val subdirPaths = recordingsRoot.walkBottomUp()
                    .filter { it.isDirectory && it != recordingsRoot }
                    .map { WearRecordingLayer.canonicalOrAbsolute(it) }
                    .toList()
                // These directory outcomes are also ignored, so the summary counts only the
                // recording files from the first pass.
                if (subdirPaths.isNotEmpty()) {
                    sweeper.deletePaths(subdirPaths, WearRecordingLayer.sweepContextFor(appContext))
                }

                // Example: outcomes Deleted, Deleted, SkippedActive give deleted=2,
                // skippedActive=1, failed=0 and notFound=0.
                val deleted = outcomes.count { it.second == DeleteOutcome.Deleted }
                val skippedActive = outcomes.count { it.second == DeleteOutcome.SkippedActive }
                val failed = outcomes.count { it.second == DeleteOutcome.Failed }
                val notFound = outcomes.count { it.second == DeleteOutcome.NotFound }

                val summary = WearRecordingLayer.WipeSummary(
                    deleted = deleted,
                    skippedActive = skippedActive,
                    failed = failed,
                    notFound = notFound,
                )
                val payload = mapOf(
                    "deleted" to summary.deleted,
                    "skipped_active" to summary.skippedActive,
                    "failed" to summary.failed,
                    "not_found" to summary.notFound,
                    "bootstrapped" to WearRecordingLayer.booted,
                )
                // Whether the wipe is incomplete is decided inside WipeSummary; here it only
                // chooses the log level.
                if (summary.incomplete) {
                    log.warn("wear.unbind_wipe_incomplete", payload)
                } else {
                    log.info("wear.unbind_wipe_done", payload)
                }
                // 4) 活跃段守卫命中（skippedActive > 0）时 throw，让调用方
                //    感知"本轮没清干净"。
                if (summary.skippedActive > 0) {
                    // This runs after logging, so a wipe with skippedActive=1 is still logged with
                    // its counts before the exception leaves the function.
                    throw WearRecordingLayer.IncompleteWipeException(
                        "解绑清理有 ${summary.skippedActive} 个录音文件命中活跃段守卫/mtime 终检，" +
                            "本轮未清干净",
                    )
                }
                return summary
}
