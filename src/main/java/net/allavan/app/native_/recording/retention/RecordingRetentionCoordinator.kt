/*
 * Decides, per recording segment, whether the local file may be deleted after upload, and performs
 * the deletion crash-safely. For each segment, collectFacts reads the sidecar, matching queue
 * entries and active paths, and evaluateAndAct passes those facts with the scope's policy into
 * retentionDecision. A PURGE decision first persists a purge intent, then executeIntent deletes
 * the segment, its sidecar and any export copy through the Sweeper, removes queue entries and
 * clears the intent. Public suspend entry points switch to ioDispatcher and hold the mutex, and
 * the private *Locked helpers and evaluation methods are called only from inside that lock.
 */
package net.allavan.app.native_.recording.retention

import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.allavan.app.native_.logging.AppLog
import net.allavan.app.native_.recording.persistence.RecordingFilename
import net.allavan.app.native_.recording.persistence.RecordingSegmentState
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import net.allavan.app.native_.sweeper.DeleteOutcome
import net.allavan.app.native_.sweeper.SweepContext
import net.allavan.app.native_.sweeper.Sweeper
import net.allavan.app.native_.upload.UploadEntryState
import net.allavan.app.native_.upload.UploadQueueEntry

/**
 * Upload states that count as in flight.
 */
internal val IN_FLIGHT_STATES: Set<UploadEntryState> = setOf(
  UploadEntryState.Pending,
  UploadEntryState.Uploading,
  UploadEntryState.FailedRecoverable,
)

/**
 * Resolves a path to its canonical form when the file system allows it,
 * returning the absolute path on any IOException.
 */
internal fun String.canonicalOrAbsolutePath(): String {
  // The fallback absolute path is not resolved through symlinks, so the same file can yield
  // different strings depending on whether canonicalization succeeded.
  return try { File(this).canonicalPath } catch (_: IOException) { File(this).absolutePath }
}

/**
 * 録音ローカル保持の遅延削除オーケストレータ。
 *
 * - [onUploadVerified] はアップロード確認の通知であり、それだけでは削除しない。
 *   メタデータ・キュー状態・ポリシーを再評価し、削除判定のときだけ [Sweeper.deletePaths]
 *   経由で物理削除する。
 * - 削除前に owner scope と canonical path 付きの purge intent を永続化し、
 *   未完了の intent は [retryPurgeIntents] とメンテナンス実行で再試行する。
 * - 削除対象は recordings ルート配下に限定し、処理は [ioDispatcher] 上で行う。
 */
class RecordingRetentionCoordinator(
    private val store: RecordingRetentionStore,
    private val policySource: RetentionPolicySource,
    recordingsRoot: File,
    private val sweeper: Sweeper,
    private val sweepContextProvider: () -> SweepContext,
    private val queuePurger: (Set<String>) -> RetentionQueuePurgeResult,
    private val queueEntriesProvider: () -> List<UploadQueueEntry>,
    private val activeSegmentPathsProvider: () -> Set<String>,
    /** 現在のスコープ（未解決は null）。 */
    private val scopeProvider: () -> OwnerScope?,
    /** 任意のエクスポート先ディレクトリ（同名のコピーも削除対象になる）。 */
    private val exportDir: File? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val log = AppLog.tag("recording.retention")
    // The root is canonicalized once here so that isUnderRecordingsRoot compares it against paths
    // normalized the same way.
    private val recordingsRootPath: String = recordingsRoot.path.canonicalOrAbsolutePath()
    private val migration = RecordingRetentionMigration(store, recordingsRoot)
    // The Kotlin Mutex is not reentrant, so code running under it must call the *Locked helpers
    // rather than the public methods that lock again.
    private val mutex = Mutex()

    /** scope 切替の検出用。 */
    private var lastScopeKey: String? = null
    // The generation increments only in retentionStatus, each time the scope key differs from the
    // last one seen; scopes A, A, B give generations 1, 1, 2.
    private var scopeGeneration: Int = 0

    /**
     * 現在の scope のポリシーを再取得して永続化する。
     * scope が未解決、または取得に失敗した場合は null。
     */
    suspend fun refreshPolicy(): RetentionPolicySnapshot? = withContext(ioDispatcher) {
        // If no scope is resolved, the lock is released and null is returned without contacting
        // the policy source.
        mutex.withLock {
            val scope = scopeProvider() ?: return@withLock null
            refreshPolicyLocked(scope)
        }
    }

    /** 保存済みの値から保持状態のステータスを返す（ポリシー取得は行わない）。 */
    suspend fun retentionStatus(): RetentionStatusSnapshot? = withContext(ioDispatcher) {
        mutex.withLock {
            val scope = scopeProvider() ?: return@withLock null
            if (scope.key != lastScopeKey) {
                scopeGeneration++
                lastScopeKey = scope.key
            }
            // Each store read is wrapped separately, so a failing store yields a snapshot with
            // zero counts and a null revision instead of an exception.
            val policy = runCatching { store.policyFor(scope) }.getOrNull()
            val progress = runCatching { store.progressFor(scope) }.getOrNull()
                ?: ScopeMigrationProgress()
            val pendingIntents = runCatching { store.purgeIntentCount(scope) }.getOrDefault(0)
            RetentionStatusSnapshot(
                scopeGeneration = scopeGeneration,
                revision = policy?.revision ?: 0,
                pendingUploadCount = progress.pending.size,
                pendingPurgeCount = pendingIntents,
                blockedCount = progress.blocked.size,
                unresolvedOwnerCount = progress.unresolved,
                lastSuccessfulSyncAtMs = policy?.checkedAtMs,
            )
        }
    }

    /** 現在の scope で有効なポリシーの revision（無ければ 0）。 */
    fun currentGrantRevision(): Long {
        // This runs on the caller's thread without taking the mutex, and returns 0 unless the
        // stored policy is marked effective for local retention.
        val scope = scopeProvider() ?: return 0
        val policy = runCatching { store.policyFor(scope) }.getOrNull() ?: return 0
        return if (policy.effectiveLocal) policy.revision else 0
    }

    // An exception from store.policyFor propagates to the caller; only the refetch path swallows
    // failures.
    private suspend fun ensureFreshPolicy(scope: OwnerScope): RetentionPolicySnapshot? {
        val cached = store.policyFor(scope)
        // The bound is inclusive: with checkedAtMs 1_000_000, a clock of 1_060_000 reuses the
        // cache, and 1_060_001 triggers a fetch.
        if (cached != null && clock() - cached.checkedAtMs <= POLICY_FRESHNESS_MS) {
            return cached
        }
        return refreshPolicyLocked(scope)
    }

    private suspend fun refreshPolicyLocked(scope: OwnerScope): RetentionPolicySnapshot? {
        // A fetch failure and a null fetch both return null, which callers treat as having no
        // policy.
        val fetched = runCatching { policySource.fetch(scope) }.getOrNull() ?: return null
        // 永続化失敗はログのみで、取得した値をそのまま返す。
        runCatching { store.savePolicy(fetched) }.onFailure {
            log.warn("retention.policy_persist_failed", mapOf("scope" to scope.key))
        }
        return fetched
    }

    /**
     * アップロード確認済みセグメントを即時再評価する。
     *
     * purge intent が残るセグメントは削除のみを再試行し、保持ポリシー評価は走らない。
     * それ以外はポリシー評価に委ねる。
     */
    suspend fun onUploadVerified(path: String) = withContext(ioDispatcher) {
        mutex.withLock {
            val canonical = path.canonicalOrAbsolutePath()
            val scope = scopeProvider() ?: return@withLock
            // When an intent already exists, the file was already judged deletable, so only the
            // deletion is retried and the policy is not consulted again.
            val outcome = if (store.hasPurgeIntent(canonical)) {
                executeIntent(canonical)
            } else {
                val policy = ensureFreshPolicy(scope)
                // evaluateAndAct canonicalizes the raw path itself, so passing the uncanonicalized
                // File here is consistent with the intent lookup above.
                evaluateAndAct(File(path), scope, policy)
            }
            // Progress is updated only on this path; scan batches pass outcomes to the migration
            // instead.
            trackOutcome(scope, canonical, outcome)
        }
    }

    /** 既存録音を最大 [limit] 件走査して評価する 1 バッチ。 */
    suspend fun scanHistoricalBatch(limit: Int = SCAN_BATCH_LIMIT): RetentionScanBatchResult =
        withContext(ioDispatcher) {
            mutex.withLock {
                val scope = scopeProvider() ?: return@withLock emptyBatch()
                val policy = ensureFreshPolicy(scope)
                // Every file in the batch is judged against the single policy snapshot taken just
                // before the scan.
                migration.scanBatch(
                    scope = scope,
                    limit = limit,
                    policy = policy,
                    evaluate = { aac ->
                        // 取得済みの同一スナップショットで評価する。
                        evaluateAndAct(aac, scope, policy)
                    },
                )
            }
        }

    /** メンテナンス実行: ポリシー更新、保留 intent の再試行、既存録音の 1 バッチ走査。 */
    suspend fun onMaintenanceTrigger(forceRefresh: Boolean = false): RetentionScanBatchResult =
        withContext(ioDispatcher) {
            mutex.withLock {
                val scope = scopeProvider() ?: return@withLock emptyBatch()
                // With forceRefresh, the policy source is queried even when the cached policy is
                // still within the freshness window.
                val policy = if (forceRefresh) refreshPolicyLocked(scope) else ensureFreshPolicy(scope)
                // Pending intents are retried before the scan, so earlier deletions are attempted
                // even when the batch finds nothing new.
                retryPurgeIntentsLocked()
                migration.scanBatch(
                    scope = scope,
                    limit = SCAN_BATCH_LIMIT,
                    policy = policy,
                    evaluate = { aac ->
                        // 取得済みの同一スナップショットで評価する。
                        evaluateAndAct(aac, scope, policy)
                    },
                )
            }
        }

    /** 保留中の purge intent を再実行し、削除できた件数を返す。 */
    suspend fun retryPurgeIntents(): Int = withContext(ioDispatcher) {
        mutex.withLock { retryPurgeIntentsLocked() }
    }

    // The count includes only intents whose execution reached PURGED; every other outcome leaves
    // the intent for a later call.
    private suspend fun retryPurgeIntentsLocked(): Int {
        var purged = 0
        for (path in store.purgeIntentPaths()) {
            if (executeIntent(path) == FileEvaluationOutcome.PURGED) purged++
        }
        return purged
    }

    // This is returned when no scope is resolved: all counts are zero and both flags are false.
    private fun emptyBatch(): RetentionScanBatchResult =
        RetentionScanBatchResult(0, 0, 0, 0, 0, false, false)

    // region 評価・実行

    internal suspend fun evaluateAndAct(
        aac: File,
        scope: OwnerScope,
        policy: RetentionPolicySnapshot?,
    ): FileEvaluationOutcome {
        val facts = collectFacts(aac)
        // Missing metadata is checked first, so a segment with an unreadable sidecar is never
        // reported as out of scope or blocked.
        if (facts.sidecarMissing || facts.owner == null) {
            // sidecar や所有者を解決できない録音は削除せず UNRESOLVED とする。
            return FileEvaluationOutcome.UNRESOLVED
        }
        if (facts.owner != scope) return FileEvaluationOutcome.OUT_OF_SCOPE
        // A permanent failure blocks the segment only when no other queue entry for the same file
        // is still in flight.
        if (facts.queuePermanentFailed && !facts.queueInFlight) return FileEvaluationOutcome.BLOCKED

        // A segment counts as active if it is being recorded or still has an in-flight upload, and
        // a policy belonging to another scope is passed as null.
        val decision = retentionDecision(
            active = facts.active || facts.queueInFlight,
            verifiedUploaded = facts.verifiedUploaded,
            grantRevision = facts.grantRevision,
            policy = policy?.takeIf { it.scope == scope },
            hasDurablePurgeIntent = store.hasPurgeIntent(aac.path.canonicalOrAbsolutePath()),
        )
        return when (decision) {
            RetentionDecision.PROCESSING -> FileEvaluationOutcome.PROCESSING
            RetentionDecision.WAIT_POLICY -> FileEvaluationOutcome.WAIT_POLICY
            RetentionDecision.RETAIN -> FileEvaluationOutcome.RETAINED
            RetentionDecision.PURGE -> executePurgeDecision(aac, scope)
            // Keep and RETAIN both map to RETAINED, so callers cannot distinguish them.
            RetentionDecision.Keep -> FileEvaluationOutcome.RETAINED
        }
    }

    /** 削除意図を永続化してから物理削除する。 */
    private suspend fun executePurgeDecision(aac: File, scope: OwnerScope): FileEvaluationOutcome {
        val canonical = aac.path.canonicalOrAbsolutePath()
        if (!store.hasPurgeIntent(canonical)) {
            // The intent is written before any deletion, so a crash partway through the delete
            // leaves a record that retryPurgeIntents will pick up.
            try {
                store.recordPurgeIntent(canonical, scope)
            } catch (error: Exception) {
                // intent を永続化できなければファイルは残す。
                log.warn(
                    "retention.intent_persist_failed_keep_file",
                    mapOf("path" to canonical, "error" to (error.message ?: error::class.simpleName)),
                )
                // If the intent cannot be persisted, no file is touched and the segment is
                // reported for retry.
                return FileEvaluationOutcome.PURGE_PENDING_RETRY
            }
        }
        return executeIntent(canonical)
    }

    /** 永続済み purge intent を実行する。 */
    private suspend fun executeIntent(canonicalSegmentPath: String): FileEvaluationOutcome {
        val file = File(canonicalSegmentPath)
        // 削除対象は recordings ルート配下に限定する。
        if (!isUnderRecordingsRoot(canonicalSegmentPath)) {
            log.warn("retention.intent_path_outside_root", mapOf("path" to canonicalSegmentPath))
            return FileEvaluationOutcome.PURGE_PENDING_RETRY
        }
        val sidecar = File(file.parent, RecordingFilename.sidecarFor(file.name))
        // The export copy is included only if it exists at this moment; otherwise only the segment
        // and its sidecar are swept.
        val originalCopy = exportDir?.let { File(it, file.name).takeIf { copy -> copy.exists() } }

        // 物理削除は Sweeper 経由で行い、SweepContext は毎回取得し直す。
        val paths = listOfNotNull(file.path, sidecar.path, originalCopy?.path)
        // A fresh SweepContext is requested on every attempt instead of being cached.
        val sweepResult = runCatching { sweeper.deletePaths(paths, sweepContextProvider()) }
        // onFailure is inline, so this return exits executeIntent itself, not just the lambda.
        sweepResult.onFailure { error ->
            log.warn(
                "retention.delete_paths_failed",
                mapOf("path" to canonicalSegmentPath, "error" to (error.message ?: error::class.simpleName)),
            )
            return FileEvaluationOutcome.PURGE_PENDING_RETRY
        }
        val outcomes = sweepResult.getOrThrow().toMap()

        // 削除済みまたは元から存在しないものを「消えた」とみなす。
        fun gone(path: String): Boolean =
            outcomes[path] == DeleteOutcome.Deleted || outcomes[path] == DeleteOutcome.NotFound

        // Every listed path must be Deleted or NotFound. A partial deletion keeps the intent, and
        // the retry treats the already-removed files as NotFound.
        if (!gone(file.path) || !gone(sidecar.path) || (originalCopy != null && !gone(originalCopy.path))) {
            return FileEvaluationOutcome.PURGE_PENDING_RETRY
        }

        // 対応するキューエントリも除去する。
        val queuePurge = runCatching { queuePurger(setOf(file.path)) }
            .getOrElse { RetentionQueuePurgeResult(emptySet(), emptySet(), setOf(file.path)) }
        // Leaving the intent in place here means the whole sequence repeats on retry, which is
        // harmless because the files now report NotFound.
        if (queuePurge.persistFailed.isNotEmpty()) {
            // キューの永続化に失敗した場合は intent を残し、後で再試行する。
            log.info("retention.queue_purge_failed_intent_kept", mapOf("path" to canonicalSegmentPath))
            return FileEvaluationOutcome.PURGE_PENDING_RETRY
        }

        // A failure to clear the intent is only logged and the result is still PURGED; a later
        // retry finds the files NotFound and clears the intent then.
        runCatching { store.clearPurgeIntent(canonicalSegmentPath) }
            .onFailure { log.warn("retention.intent_clear_failed", mapOf("path" to canonicalSegmentPath)) }
        log.info(
            "retention.purged",
            mapOf(
                "path" to canonicalSegmentPath,
                "queueRemoved" to (file.path in queuePurge.removed),
                "copyCleared" to (originalCopy == null || gone(originalCopy.path)),
            ),
        )
        return FileEvaluationOutcome.PURGED
    }

    private fun isUnderRecordingsRoot(canonicalSegmentPath: String): Boolean {
        // The trailing slash stops sibling directories from matching: with root /data/rec,
        // /data/rec/a.aac passes but /data/recordings/a.aac does not.
        return canonicalSegmentPath == recordingsRootPath ||
            canonicalSegmentPath.startsWith("$recordingsRootPath/")
    }

    /** 評価結果を進捗（pending / blocked / unresolved）へ記録する。 */
    private fun trackOutcome(scope: OwnerScope, canonicalSegmentPath: String, outcome: FileEvaluationOutcome) {
        // Out-of-scope segments belong to another owner's progress, so nothing is recorded for
        // them.
        if (outcome == FileEvaluationOutcome.OUT_OF_SCOPE) return
        val progress = store.progressFor(scope)
        var unresolved = progress.unresolved
        val pending = progress.pending.toMutableList()
        val blocked = progress.blocked.toMutableList()
        // The path is removed from both lists before being re-added to at most one, so it moves
        // between states instead of accumulating.
        pending.remove(canonicalSegmentPath)
        blocked.remove(canonicalSegmentPath)
        when (outcome) {
            FileEvaluationOutcome.PROCESSING -> pending.add(canonicalSegmentPath)
            FileEvaluationOutcome.WAIT_POLICY,
            FileEvaluationOutcome.PURGE_PENDING_RETRY,
            FileEvaluationOutcome.BLOCKED,
            -> blocked.add(canonicalSegmentPath)
            FileEvaluationOutcome.UNRESOLVED -> {
                blocked.add(canonicalSegmentPath)
                // The counter rises on every UNRESOLVED outcome, including repeat evaluations of
                // the same path.
                unresolved++
            }
            FileEvaluationOutcome.RETAINED,
            FileEvaluationOutcome.PURGED,
            FileEvaluationOutcome.OUT_OF_SCOPE,
            -> Unit
        }
        // A failure to save progress is swallowed silently, so evaluation and deletion results
        // still stand.
        runCatching {
            store.saveProgress(
                scope,
                progress.copy(
                    pending = pending.distinct(),
                    blocked = blocked.distinct(),
                    unresolved = unresolved,
                ),
            )
        }
    }

    // SegmentFacts is a snapshot of everything evaluateAndAct needs, taken once per file so that
    // all checks see consistent inputs.
    private data class SegmentFacts(
        val sidecarMissing: Boolean,
        val owner: OwnerScope?,
        val grantRevision: Long,
        val verifiedUploaded: Boolean,
        val active: Boolean,
        val queueInFlight: Boolean,
        val queuePermanentFailed: Boolean,
    )

    private fun collectFacts(aac: File): SegmentFacts {
        val segmentPath = aac.path
        val canonical = segmentPath.canonicalOrAbsolutePath()
        val sidecar = TransferMetadataSidecar.read(File(aac.parent, RecordingFilename.sidecarFor(aac.name)))
        /**
         * Queue entries are matched on canonical paths, so relative or symlinked forms of the same
         * file still match.
         */
        val entries = queueEntriesProvider().filter {
            it.filePath.canonicalOrAbsolutePath() == canonical
        }
        /**
         * The user id comes only from the sidecar, while tenant and vault fall back to the first
         * matching queue entry when the sidecar exists but lacks them.
         */
        val owner = OwnerScope.of(
            tenantId = sidecar?.tenantId ?: entries.firstOrNull()?.tenantId,
            vaultId = sidecar?.vaultId ?: entries.firstOrNull()?.vaultId,
            userId = sidecar?.userId,
        )
        return SegmentFacts(
            sidecarMissing = sidecar == null,
            owner = owner,
            grantRevision = sidecar?.localGrantRevision ?: 0L,
            // アップロード済みの判定はメタデータのセグメント状態だけに基づく。
            verifiedUploaded = sidecar?.segmentState == RecordingSegmentState.Uploaded,
            active = canonical in activeSegmentPathsProvider().map { it.canonicalOrAbsolutePath() },
            queueInFlight = entries.any { it.state in IN_FLIGHT_STATES },
            queuePermanentFailed = entries.any { it.state == UploadEntryState.FailedPermanent },
        )
    }

    // endregion

    companion object {
        /**
         * SCAN_BATCH_LIMIT is the default per-call file limit for scanHistoricalBatch, and the
         * fixed limit for maintenance runs.
         */
        const val SCAN_BATCH_LIMIT: Int = 100

        /**
         * A stored policy older than this many milliseconds is refetched by ensureFreshPolicy.
         */
        const val POLICY_FRESHNESS_MS: Long = 60_000L
    }
}
