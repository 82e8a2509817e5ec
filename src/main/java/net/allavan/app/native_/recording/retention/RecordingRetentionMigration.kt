/*
 * Evaluates recorded segment files in resumable batches for one owner scope and tallies how each
 * file turns out. Candidates are the .aac files now on disk plus the paths that earlier batches
 * left pending or blocked, sorted, with the scan resuming after a saved cursor. Each existing file
 * goes to the injected evaluate closure, and its outcome decides which counter or carry-over set
 * it lands in. The new progress is written back at the end of the batch, and the next call for the
 * same scope reads it, so batches for one scope should run one after another.
 */
package net.allavan.app.native_.recording.retention

import android.util.Log
import java.io.File

/**
 * 分批回扫 segments，累积滞留统计。
 *
 * - **游标**：按 canonical 路径字典序推进；游标之后无候选时从头重扫。
 * - **批上限**：[scanBatch] 每次最多评估 `limit` 个候选路径。
 * - **断点续跑**：每批结束写库（见 [RecordingRetentionStore.saveProgress]）；下次从保存的游标续跑同一 owner。
 */
class RecordingRetentionMigration(
    private val store: RecordingRetentionStore,
    private val recordingsRoot: File,
) {

    /**
     * 回扫一批 segments：候选为磁盘上的 .aac 与上次遗留的 pending / blocked 路径，
     * 每个存在的文件交给 [evaluate] 评估并按结果归类。
     *
     * @param evaluate 注入闭包：(audio) -> FileEvaluationOutcome。
     * @return 本轮批结果；complete=true 表示候选列表已扫完。
     */
    suspend fun scanBatch(
        scope: OwnerScope,
        limit: Int,
        policy: RetentionPolicySnapshot?,
        evaluate: suspend (File) -> FileEvaluationOutcome,
    ): RetentionScanBatchResult {
        var progress = store.progressFor(scope)
        var retained = 0
        var purged = 0
        // Starts from the stored total, so the unresolved count keeps growing across batches
        // instead of being per batch.
        var unresolved = progress.unresolved
        var scanned = 0
        val nextPending = LinkedHashSet<String>()
        val nextBlocked = LinkedHashSet<String>()

        suspend fun scanPath(path: String) {
            val audio = File(path)
            // A missing file is not counted as scanned and goes to no set, so it drops out of
            // pending and blocked below.
            if (!audio.exists()) return
            val outcome = evaluate(audio)
            when (outcome) {
                FileEvaluationOutcome.RETAINED -> {
                    retained += 1
                }
                FileEvaluationOutcome.UNRESOLVED -> {
                    // A path already blocked from an earlier batch was counted then.
                    if (path !in progress.blocked) unresolved += 1
                    nextBlocked += path
                }
                FileEvaluationOutcome.PROCESSING -> nextPending += path
                FileEvaluationOutcome.PURGED -> purged += 1
                FileEvaluationOutcome.WAIT_POLICY,
                FileEvaluationOutcome.PURGE_PENDING_RETRY,
                FileEvaluationOutcome.BLOCKED,
                -> nextBlocked += path
                FileEvaluationOutcome.OUT_OF_SCOPE -> {
                    // 不计入任何分类
                }
            }
            // Reached for every existing file, including OUT_OF_SCOPE ones.
            scanned += 1
        }

        // 候选：磁盘 segments ∪ pending ∪ blocked
        val fromDisk = mutableListOf<String>()
        // Only the segments folder of each direct subdirectory is searched; if listFiles returns
        // null, there are no disk candidates.
        recordingsRoot.listFiles { f -> f.isDirectory }?.forEach { session ->
            File(session, "segments").listFiles { f ->
                f.isFile && f.extension.equals("aac", ignoreCase = true)
            }?.forEach { fromDisk += it.path.canonicalOrAbsolutePath() }
        }

        val unionWork = (fromDisk + progress.pending + progress.blocked).distinct().sorted()
        // 游标续跑：跳过 <= cursor
        val cursor = progress.cursorPath?.takeIf { it.startsWith("/") }
        val ordered = if (cursor == null) unionWork else unionWork.filter { it > cursor }
        // With [/a, /b, /c] and cursor /c, nothing follows the cursor, so the whole list is
        // scanned again.
        val pool = if (ordered.isEmpty()) unionWork else ordered
        // A negative limit gives an empty batch, which is complete only when the pool is empty.
        val batch = pool.take(limit.coerceAtLeast(0))
        for (path in batch) {
            scanPath(path)
        }

        val batchSet = batch.toSet()
        // With a pool of 3 and a limit of 5, the batch is complete and the cursor is cleared.
        val complete = batch.size == pool.size
        val cursorNext = if (complete) null else batch.lastOrNull()
        // Old entries from this batch are replaced by its new outcomes; entries outside the batch
        // carry over unchanged.
        val pendingNext = (progress.pending.filter { it !in batchSet } + nextPending).distinct()
        val blockedNext = (progress.blocked.filter { it !in batchSet } + nextBlocked).distinct()
        // Once done is set, it stays true.
        progress = ScopeMigrationProgress(
            cursorPath = cursorNext,
            done = progress.done || complete,
            pending = pendingNext,
            blocked = blockedNext,
            unresolved = unresolved,
        )
        // 每批结束写一次进度；失败时仅记录日志。
        try {
            store.saveProgress(scope, progress)
        } catch (t: Throwable) {
            Log.w(TAG, "saveProgress 失败，下次扫描将从旧游标重扫: ${t.message}")
        }

        return RetentionScanBatchResult(
            scanned,
            purged,
            retained,
            pendingNext.size,
            blockedNext.size,
            complete,
            policy != null,
        )
    }

    companion object {
        private const val TAG = "RecordingRetentionMigration"
    }
}
