/*
 * Tracks persisted upload entries through a Pending, Uploading, Completed or failed state machine
 * and hands ready entries to a background scheduler. Callers run bootstrap once at startup, then
 * enqueue requests, report each upload's outcome through the mark methods, and trigger drains when
 * the network returns. Every state change is written through the shared UploadQueue, then reported
 * to the emitter as a per-entry event and a count snapshot. Public methods are synchronized on the
 * executor, so queue reads and writes never interleave between them. After a completed upload the
 * segment's sidecar file is merge-written, and cold starts retry that write until it succeeds.
 */
package net.allavan.app.native_.upload

import android.util.Log
import java.io.File
import java.io.IOException
import java.util.UUID
import net.allavan.app.native_.logging.AppLog
import net.allavan.app.native_.recording.persistence.RecordingFilename
import net.allavan.app.native_.recording.persistence.RecordingSegmentState
import net.allavan.app.native_.recording.persistence.TransferMetadataSidecar
import net.allavan.app.native_.recording.retention.RetentionQueuePurgeResult

/**
 * 上传执行器 — 状态机迁移协调。
 *
 * 负责：
 * - 入队（生成 uploadId + 去重）
 * - 状态机迁移（pending→uploading→completed/failed*）
 * - 失败时按 RetryPolicy 计算退避
 * - 启动对账（uploading→pending）+ 过期条目清理
 * - 网络恢复触发 drain
 *
 * @param queue 队列读写
 * @param network 网络可达性探针
 * @param scheduler 后台工作调度
 * @param retryPolicy 退避计算
 * @param emitter 事件发射（默认空实现）
 * @param clock 时间源（可注入固定时钟）
 */
class UploadExecutor(
    private val queue: UploadQueue,
    private val network: NetworkReachability,
    private val scheduler: WorkScheduler,
    private val retryPolicy: RetryPolicy,
    private val emitter: UploadEventEmitter = NoOpUploadEventEmitter,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val currentIdentityProvider: (() -> Pair<String?, String?>?)? = null,
    private val identityGuardDisabledForTesting: Boolean = false,
    // sidecar merge-write uploaded 成功后以音频文件路径回调；默认 null = 不回调。
    private val uploadVerifiedListener: ((filePath: String) -> Unit)? = null,
) {
    /** 启动状态已重建旗标，防止重复 bootstrap */
    private var didBootstrap = false

    // =========================================================================
    // 启动
    // =========================================================================

    /**
     * 启动：从队列恢复状态，执行启动对账（uploading→pending），
     * 补写未同步的 sidecar 标记，并清理过期条目。
     */
    @Synchronized
    fun bootstrap() {
        if (didBootstrap) return
        // The flag is set before the load is attempted, so a failed load still counts as
        // bootstrapped and a second call does nothing.
        didBootstrap = true

        // 1. 加载队列状态（失败时继续使用空队列）
        try {
            queue.load()
        } catch (e: Exception) {
            Log.e(TAG, "bootstrap: queue.load() 失败，使用空队列: ${e.message}")
        }
        emitQueueSnapshot()

        // 2. 启动对账：所有 uploading → pending
        reconcile()

        // 2b. 补写已完成但 sidecar 未同步的条目
        retryUnsyncedSidecarMarks()

        // 3. 清理过期条目
        val expired = queue.pruneExpiredEntries()
        if (expired.isNotEmpty()) {
            Log.d(TAG, "bootstrap: 清理过期条目 ${expired.size} 条")
            emitQueueSnapshot()
        }

        Log.d(TAG, "bootstrap: 完成，队列条目数=${queue.entries().size}")
    }

    /**
     * 补写已完成但 sidecar 未 merge-write uploaded 的条目。
     *
     * 场景：markCompleted 时 sidecar merge-write 因 sidecar 缺失/损坏或异常失败。
     * 冷启动时遍历 completed 条目，找出 sidecarUploadedSynced=false 的，
     * 重试 merge-write。重试仍失败则保留 sidecarUploadedSynced=false，
     * 交由下次冷启动继续重试。
     */
    private fun retryUnsyncedSidecarMarks() {
        // Only Completed entries whose flag is still false are chosen; markCompleted writes false
        // first and true only after a successful merge.
        val unsynced = queue.entries().filter {
            it.state == UploadEntryState.Completed && !it.sidecarUploadedSynced
        }
        if (unsynced.isEmpty()) return
        Log.d(TAG, "retryUnsyncedSidecarMarks: 发现 ${unsynced.size} 条待补写条目")
        for (entry in unsynced) {
            val ok = markSidecarUploaded(entry.filePath)
            if (ok) {
                // If this update fails to persist, the flag stays false on disk, so the next cold
                // start repeats the merge and calls the listener again.
                val updated = entry.copy(sidecarUploadedSynced = true)
                tryUpdate(updated)
                Log.d(TAG, "retryUnsyncedSidecarMarks: 补写成功 uploadId=${entry.uploadId}")
                uploadVerifiedListener?.invoke(entry.filePath)
            } else {
                Log.w(TAG, "retryUnsyncedSidecarMarks: 补写仍失败，留待下次冷启动 uploadId=${entry.uploadId}")
            }
        }
    }

    // =========================================================================
    // 启动对账
    // =========================================================================

    /**
     * 启动对账：扫描已持久化的队列条目，将所有 `uploading` 转为 `pending` 并尝试提交。
     */
    private fun reconcile() {
        val uploadingEntries = queue.entries().filter {
            it.state == UploadEntryState.Uploading
        }
        if (uploadingEntries.isEmpty()) return

        Log.d(TAG, "reconcile: 发现 ${uploadingEntries.size} 条 uploading 条目，重置为 pending")
        // Each entry has its own try block, so one failed update or submit does not stop the rest
        // from being reset.
        for (entry in uploadingEntries) {
            val reconciled = entry.copy(state = UploadEntryState.Pending)
            try {
                queue.update(reconciled)
                emitter.onStateChanged(reconciled)
                submitIfReady(reconciled.uploadId)
            } catch (e: Exception) {
                Log.e(TAG, "reconcile: 重置条目 ${entry.uploadId} 失败: ${e.message}")
            }
        }
    }

    // =========================================================================
    // 入队
    // =========================================================================

    /**
     * 入队上传请求。返回 uploadId。
     *
     * 若已存在同 ClientUploadId 的未终态条目，复用之而非新建。
     *
     * - 去重逻辑：同一 clientUploadId 的非 completed/failedPermanent 条目复用
     * - 初始状态 pending
     */
    @Synchronized
    fun enqueue(req: EnqueueRequest): String {
        // clientUploadId 生成：优先使用 source:tenantId:vaultId:recordingId:segmentId 组合，
        // 缺少段元数据时降级为无 clientUploadId（不去重，但上传照常进行）。
        val clientUploadId = makeClientUploadId(req)

        // 去重：查找已有未终态条目
        if (clientUploadId != null) {
            // Deduplication only applies when a segment identity could be derived; a path outside
            // a segments directory always gets a new entry.
            val existing = findActiveByClientUploadId(clientUploadId)
            if (existing != null) {
                Log.d(TAG, "enqueue: 复用已有条目 uploadId=${existing.uploadId}, state=${existing.state.wire}, clientUploadId=$clientUploadId")
                return existing.uploadId
            }
        }

        // 创建新条目
        val uploadId = UUID.randomUUID().toString()
        // All timestamps come from the injected clock, so tests can fix createdAt and retry times.
        val now = clock()
        val entry = UploadQueueEntry(
            uploadId = uploadId,
            clientUploadId = clientUploadId,
            filePath = req.audioFilePath,
            metadataJson = req.captureMetadataJson,
            source = req.source,
            tenantId = req.tenantId,
            vaultId = req.vaultId,
            state = UploadEntryState.Pending,
            retryCount = 0,
            authRetryCount = 0,
            nextRetryAt = null,
            createdAt = now,
            recordingStartedAt = req.recordingStartedAtMs,
            lastError = null,
            success = null,
            captureTimezone = req.captureTimezone,
        )

        try {
            queue.insert(entry)
        } catch (e: Exception) {
            Log.e(TAG, "enqueue: queue.insert 失败, uploadId=$uploadId: ${e.message}")
            // On a failed insert no event is emitted and nothing is scheduled, so later mark calls
            // for this id find no entry and only log a warning.
            return uploadId  // 持久化失败仍返回 uploadId
        }
        emitter.onStateChanged(entry)
        emitQueueSnapshot()

        // 立即尝试提交（若网络可达）
        submitIfReady(uploadId)
        return uploadId
    }

    // =========================================================================
    // 状态迁移
    // =========================================================================

    /**
     * 标记条目为 uploading。
     */
    @Synchronized
    fun markUploading(uploadId: String) {
        val entry = queue.byId(uploadId) ?: run {
            Log.w(TAG, "markUploading: 找不到条目 $uploadId")
            return
        }
        // Only Pending entries move to Uploading, so a repeated or late call leaves Completed or
        // failed entries unchanged.
        if (entry.state != UploadEntryState.Pending) {
            Log.d(TAG, "markUploading: 条目 $uploadId 状态=${entry.state.wire}，跳过")
            return
        }
        val updated = entry.copy(state = UploadEntryState.Uploading)
        tryUpdate(updated)
        emitter.onStateChanged(updated)
        emitQueueSnapshot()
    }

    /**
     * 标记条目为 completed。成功终态，同时写 sidecar `uploaded` 标记。
     */
    @Synchronized
    fun markCompleted(uploadId: String, recordingId: String?, artifactId: String?) {
        val entry = queue.byId(uploadId) ?: run {
            Log.w(TAG, "markCompleted: 找不到条目 $uploadId")
            return
        }
        // No state check is made, so an entry in any state, including FailedPermanent, becomes
        // Completed.
        val completed = entry.copy(
            state = UploadEntryState.Completed,
            lastError = null,
            success = if (recordingId != null && artifactId != null) {
                // The success record is stored only when both ids are present; if either is null,
                // success is cleared.
                UploadSuccess(recordingId = recordingId, artifactId = artifactId)
            } else null,
            sidecarUploadedSynced = false,
        )
        // The flag is persisted as false before the sidecar write, so if the process dies between
        // the two writes, bootstrap retries the merge.
        tryUpdate(completed)
        emitter.onStateChanged(completed)
        emitter.onCompleted(uploadId, recordingId, artifactId)
        emitQueueSnapshot()

        // 写 sidecar uploaded 标记
        val synced = markSidecarUploaded(entry.filePath)
        if (synced) {
            tryUpdate(completed.copy(sidecarUploadedSynced = true))
            // sidecar merge-write uploaded 成功 → 通知监听方
            uploadVerifiedListener?.invoke(entry.filePath)
        }

        Log.d(TAG, "markCompleted: uploadId=$uploadId, recordingId=$recordingId, artifactId=$artifactId, sidecarSynced=$synced")
    }

    /**
     * 写段级 sidecar merge-write `uploadState=uploaded`。
     *
     * 失败容错：sidecar 不存在/损坏或异常时记录 warning，返回 false，不阻断主流程。
     * 返回 true 表示 sidecar 确已同步写入；false 表示需留待下次冷启动重试。
     */
    private fun markSidecarUploaded(filePath: String): Boolean {
        return try {
            val audioFile = File(filePath)
            // The sidecar sits beside the audio file; a path without a parent gives a null dir,
            // and File then treats the sidecar name on its own.
            val dir = audioFile.parent
            val audioName = audioFile.name
            val sidecarName = RecordingFilename.sidecarFor(audioName)
            val sidecarFile = File(dir, sidecarName)
            val merged = TransferMetadataSidecar.mergeSegmentState(
                file = sidecarFile,
                segmentState = RecordingSegmentState.Uploaded,
            )
            if (!merged) {
                Log.w(TAG, "sidecar merge-write uploaded 未生效（sidecar 缺失/损坏），将留待下次冷启动重试 [filePath=$filePath]")
            }
            // Both a false merge result and any thrown exception lead to false, which keeps
            // sidecarUploadedSynced false for the bootstrap retry.
            merged
        } catch (e: Exception) {
            Log.w(TAG, "sidecar merge-write 异常，将留待下次冷启动重试 [filePath=$filePath]: ${e.message}")
            false
        }
    }

    /**
     * 标记条目为 failedRecoverable。瞬态失败，安排退避重试。
     *
     * - 计算 nextRetryAt = now + backoffDelayMs(retryCount)
     * - retryCount 递增
     * - 写 lastError
     */
    @Synchronized
    fun markFailedRecoverable(
        uploadId: String,
        errorCode: String,
        errorMessage: String,
    ) {
        val entry = queue.byId(uploadId) ?: run {
            Log.w(TAG, "markFailedRecoverable: 找不到条目 $uploadId")
            return
        }
        // The backoff uses the count before it is increased: an entry with retryCount 0 failing at
        // now=1000 gets nextRetryAt=1000 plus backoffDelayMs(0), and its count becomes 1.
        val delayMs = retryPolicy.backoffDelayMs(entry.retryCount)
        val now = clock()
        val nextRetry = now + delayMs
        // This method schedules nothing itself; drainEligible resubmits the entry once nextRetryAt
        // has passed.
        val updated = entry.copy(
            state = UploadEntryState.FailedRecoverable,
            retryCount = entry.retryCount + 1,
            nextRetryAt = nextRetry,
            lastError = UploadError(code = errorCode, message = errorMessage),
        )
        tryUpdate(updated)
        emitter.onStateChanged(updated)
        emitQueueSnapshot()
        Log.d(TAG, "markFailedRecoverable: uploadId=$uploadId, retryCount=${updated.retryCount}, nextRetryAt=$nextRetry, backoffMs=$delayMs, error=$errorCode")
    }

    /**
     * 标记条目为 failedPermanent。永久失败，不重试。
     */
    @Synchronized
    fun markFailedPermanent(
        uploadId: String,
        errorCode: String,
        errorMessage: String,
    ) {
        val entry = queue.byId(uploadId) ?: run {
            Log.w(TAG, "markFailedPermanent: 找不到条目 $uploadId")
            return
        }
        // retryCount and authRetryCount are left unchanged; only nextRetryAt is cleared, so a
        // later resume keeps the earlier count.
        val updated = entry.copy(
            state = UploadEntryState.FailedPermanent,
            nextRetryAt = null,
            lastError = UploadError(code = errorCode, message = errorMessage),
        )
        tryUpdate(updated)
        emitter.onStateChanged(updated)
        // Only permanent failures emit onFailed; recoverable failures emit a state change alone.
        emitter.onFailed(uploadId, errorCode, errorMessage)
        emitQueueSnapshot()
        Log.d(TAG, "markFailedPermanent: uploadId=$uploadId, error=$errorCode")
    }

    /**
     * 恢复因认证类错误码（AUTH_RELATED_FAILED_PERMANENT_CODES）导致永久失败的条目：
     * 重置为 pending，清除 authRetryCount/nextRetryAt/lastError，并发出状态变更事件。
     * 其他永久失败维持原状。
     *
     * @return 重置的条目数量。
     */
    @Synchronized
    fun resumeAuthFailedPermanentEntries(): Int {
        // An entry whose lastError is null, or has no code, is not matched, because the set holds
        // only non-null codes.
        val eligible = queue.entries().filter { entry ->
            entry.state == UploadEntryState.FailedPermanent &&
                entry.lastError?.code in AUTH_RELATED_FAILED_PERMANENT_CODES
        }
        if (eligible.isEmpty()) return 0
        Log.d(TAG, "resumeAuthFailedPermanentEntries: 发现 ${eligible.size} 条认证类永久失败条目，重置为 pending")
        for (entry in eligible) {
            // retryCount is kept while authRetryCount is reset, so backoff after a resume continues from
            // the earlier count. Nothing is scheduled here; resumed entries wait for the next
            // drain.
            val resumed = entry.copy(
                state = UploadEntryState.Pending,
                authRetryCount = 0,
                nextRetryAt = null,
                lastError = null,
            )
            tryUpdate(resumed)
            emitter.onStateChanged(resumed)
        }
        // The snapshot is emitted once after all resets, not once for each entry.
        emitQueueSnapshot()
        return eligible.size
    }

    // =========================================================================
    // 文件删除后条目清理
    // =========================================================================

    /**
     * 删除文件后清理关联队列条目。
     * 调用方传入被删除文件 `filePath` 的 canonical 路径集合。
     *
     * 对任意状态的条目一律移除：文件已不存在，条目失去语义。
     *
     * @return 被移除的 uploadId 列表。
     */
    @Synchronized
    fun removeEntriesForFilePaths(canonicalFilePaths: Set<String>): List<String> {
        if (canonicalFilePaths.isEmpty()) return emptyList()
        // Callers pass canonical paths, while stored entry paths are canonicalized here for each
        // comparison, so a raw path and its canonical form still match.
        val matches = queue.entries().filter { entry ->
            canonicalFilePaths.contains(canonicalOrAbsolute(entry.filePath))
        }
        if (matches.isEmpty()) return emptyList()
        val removed = mutableListOf<String>()
        for (entry in matches) {
            try {
                // Entries are removed in any state, including Uploading; work already handed to
                // the scheduler is not cancelled here.
                queue.remove(entry.uploadId)
                removed.add(entry.uploadId)
            } catch (e: Exception) {
                // An entry whose removal fails to persist is left out of the returned list, so
                // callers only see ids that were actually removed.
                Log.e(TAG, "removeEntriesForFilePaths: 持久化失败 uploadId=${entry.uploadId}: ${e.message}")
            }
        }
        if (removed.isNotEmpty()) {
            emitQueueSnapshot()
            Log.d(TAG, "removeEntriesForFilePaths: 清理 ${removed.size} 条条目")
        }
        return removed
    }

    /** canonicalPath 失败时回退 absolutePath。 */
    private fun canonicalOrAbsolute(path: String): String =
        try { File(path).canonicalPath } catch (_: IOException) { File(path).absolutePath }

    /**
     * 移除指定路径下已 completed 的队列条目；区分 skipped / 持久化失败以便调用方区分结果。
     *
     * 以 canonicalPath 匹配；在 executor 的同步锁内执行，避免与 markCompleted 等状态迁移竞争。
     *
     * @param paths 待清理的路径集合。
     * @return 三集合结果：removedPaths（有 completed 条目且已清理）/ skippedPaths（无匹配条目或无 completed 条目）/
     *   providerSyncFailurePaths（remove 持久化异常被吞，条目未真正清理）。
     */
    @Synchronized
    fun purgeVerifiedCompletedForRetention(paths: Set<String>): RetentionQueuePurgeResult {
        if (paths.isEmpty()) {
            return RetentionQueuePurgeResult(emptySet(), emptySet(), emptySet())
        }
        // key = canonicalPath → 回查原始 path 字符串
        val uncanonicalByCanonical: Map<String, String> =
            paths.associateBy { raw -> canonicalOrAbsolute(raw) }

        val firstStageCanonicals = uncanonicalByCanonical.keys
        val matching = queue.entries().filter { entry ->
            firstStageCanonicals.contains(canonicalOrAbsolute(entry.filePath))
        }

        // Grouping by canonical path lets each requested path be checked against every entry for
        // that file at once.
        val byCanonical = matching.groupBy { canonicalOrAbsolute(it.filePath) }

        val removed = mutableSetOf<String>()
        val skipped = mutableSetOf<String>()
        val providerSyncFailure = mutableSetOf<String>()

        for ((canonical, rawPath) in uncanonicalByCanonical) {
            val group = byCanonical[canonical]
            if (group == null || group.isEmpty()) {
                // 无 entry：no-op
                skipped.add(rawPath)
                continue
            }
            // 仅清理终态 completed 条目。
            val eligible = group.filter { it.state == UploadEntryState.Completed }
            if (eligible.isEmpty()) {
                // entry 命中但均非 completed（pending / uploading / failed*）：归入 skipped。
                skipped.add(rawPath)
                continue
            }

            var shardSyncFailed = false
            for (entry in eligible) {
                try {
                    queue.remove(entry.uploadId)
                } catch (e: Exception) {
                    // One failed removal marks the whole path as a persist failure, even if other
                    // Completed entries for it were removed.
                    shardSyncFailed = true
                    Log.e(TAG, "purgeVerifiedCompletedForRetention: 持久化失败 uploadId=${entry.uploadId}: ${e.message}")
                }
            }
            if (shardSyncFailed) {
                providerSyncFailure.add(rawPath)
            } else {
                removed.add(rawPath)
            }
        }

        // The snapshot depends only on fully removed paths, so if every path had a persist failure
        // no snapshot is sent, even when some entries were removed.
        if (removed.isNotEmpty()) {
            emitQueueSnapshot()
            Log.d(TAG, "purgeVerifiedCompletedForRetention: 清理 ${removed.size} 条 completed 条目")
        }

        return RetentionQueuePurgeResult(
            removed = removed,
            noop = skipped,
            persistFailed = providerSyncFailure,
        )
    }

    // =========================================================================
    // 网络恢复 drain
    // =========================================================================

    /**
     * 网络可达时调用：drain 所有 pending/failedRecoverable 条目。
     *
     * 不做自动重试——仅重新提交。
     */
    @Synchronized
    fun onNetworkAvailable() {
        Log.d(TAG, "onNetworkAvailable: 触发 drainEligible")
        drainEligible()
    }

    /**
     * 扫描所有 pending/failedRecoverable 条目，逐一调度。
     *
     * - failedRecoverable：检查 nextRetryAt 是否到达，到达后转 pending 再提交
     * - pending：直接提交
     * - 其他状态：跳过
     */
    @Synchronized
    fun drainEligible() {
        val now = clock()
        // FailedRecoverable entries with nextRetryAt 5000 are skipped at now=4999 and chosen at
        // now=5000; a null nextRetryAt is chosen at once.
        val eligible = queue.entries().filter { entry ->
            when (entry.state) {
                UploadEntryState.Pending -> true
                UploadEntryState.FailedRecoverable -> {
                    val next = entry.nextRetryAt
                    next == null || next <= now
                }
                else -> false
            }
        }

        Log.d(TAG, "drainEligible: 找到 ${eligible.size} 条 eligible 条目")
        // Uploading entries are not chosen, so a drain never resubmits work that is already in
        // flight.
        for (entry in eligible) {
            submitIfReady(entry.uploadId)
        }
    }

    // =========================================================================
    // 内部调度
    // =========================================================================

    /**
     * 将条目转为 pending（若当前是 failedRecoverable）；若网络可达且身份匹配则提交调度，
     * 否则保持 pending 等待。
     */
    private fun submitIfReady(uploadId: String) {
        val entry = queue.byId(uploadId) ?: run {
            Log.w(TAG, "submitIfReady: 找不到条目 $uploadId")
            return
        }

        // 仅 pending / failedRecoverable 可提交
        if (entry.state != UploadEntryState.Pending &&
            entry.state != UploadEntryState.FailedRecoverable) {
            Log.d(TAG, "submitIfReady: 条目 $uploadId 状态=${entry.state.wire}，不可提交")
            return
        }

        // failedRecoverable 需要先转回 pending
        if (entry.state == UploadEntryState.FailedRecoverable) {
            // The reset to Pending is persisted before the network and identity checks, so an
            // entry that is not scheduled is stored as Pending with its retry time cleared, and
            // any later drain picks it up.
            val pending = entry.copy(
                state = UploadEntryState.Pending,
                nextRetryAt = null,
            )
            try {
                queue.update(pending)
                emitter.onStateChanged(pending)
            } catch (e: Exception) {
                // If this update fails, the entry is still scheduled while its stored state
                // remains FailedRecoverable.
                Log.e(TAG, "submitIfReady: 重置 failedRecoverable→pending 失败: ${e.message}")
                // 若转换失败，仍然尝试提交调度
            }
        }

        // 网络可达性检查
        if (!network.isReachable()) {
            Log.d(TAG, "submitIfReady: 网络不可达，条目 $uploadId 留 pending 等待恢复")
            return
        }

        // 身份守卫：队列条目的 tenantId/vaultId 必须与当前身份一致才可提交调度；
        // 否则跳过，条目保持当前持久状态。
        // 注：failedRecoverable→pending 重置已由上方完成，此处拦截不影响条目持久状态。
        if (!identityGuardDisabledForTesting) {
            // With no provider, both current ids are null, and UploadIdentityGuard.matches decides
            // whether the entry may still be scheduled.
            val currentIdentity = currentIdentityProvider?.invoke()
            val currentTenantId = currentIdentity?.first
            val currentVaultId = currentIdentity?.second
            if (!UploadIdentityGuard.matches(
                    entryTenantId = entry.tenantId,
                    entryVaultId = entry.vaultId,
                    currentTenantId = currentTenantId,
                    currentVaultId = currentVaultId,
                )
            ) {
                // The log records only whether the current ids are present, not their values,
                // alongside the entry's own ids.
                AppLog.tag("upload").info(
                    "upload_identity_mismatch_skipped",
                    mapOf(
                        "uploadId" to uploadId,
                        "entryTenantId" to entry.tenantId,
                        "entryVaultId" to entry.vaultId,
                        "currentTenantPresent" to !currentTenantId.isNullOrBlank(),
                        "currentVaultPresent" to !currentVaultId.isNullOrBlank(),
                    ),
                )
                return
            }
        }

        // 调度后台工作
        Log.d(TAG, "submitIfReady: 调度 uploadId=$uploadId")
        // This is the only place work is handed to the scheduler; every earlier return leaves the
        // entry waiting for a later drain or reconcile.
        scheduler.enqueue(uploadId)
    }

    // =========================================================================
    // 辅助
    // =========================================================================

    /**
     * 生成 ClientUploadId：优先用 `source:tenantId:vaultId:recordingId:segmentId` 组合，
     * 缺少段元数据时返回 null（不参与去重）。
     *
     * @return "$source:$tenantId:$vaultId:recordingId:segmentId" 或 null
     */
    private fun makeClientUploadId(req: EnqueueRequest): String? {
        val segInfo = makeSegmentIdentity(req.audioFilePath) ?: return null
        // For source mic, tenant t1, vault v1 and path …/rec42/segments/seg7.m4a, the result is
        // mic:t1:v1:rec42:seg7.m4a, because the segment id keeps the file extension.
        return "${req.source}:${req.tenantId}:${req.vaultId}:${segInfo.first}:${segInfo.second}"
    }

    /**
     * 从段文件路径（`…/{recordingId}/segments/{segmentId}`）推导 recordingId 与 segmentId。
     */
    private fun makeSegmentIdentity(filePath: String): Pair<String, String>? {
        val file = File(filePath)
        val segmentId = file.name
        // The return inside let exits makeSegmentIdentity itself, so a parent directory not named
        // segments gives null.
        val recordingId = file.parentFile?.let { parent ->
            if (parent.name != "segments") return null
            parent.parentFile?.name
        } ?: return null
        // A missing grandparent directory or an empty name yields null, and such entries are never
        // deduplicated.
        if (recordingId.isEmpty() || segmentId.isEmpty()) return null
        return recordingId to segmentId
    }

    /**
     * 查找同 ClientUploadId 的活跃条目（非终态）。
     * 终态 = completed | failedPermanent
     */
    private fun findActiveByClientUploadId(clientUploadId: String): UploadQueueEntry? {
        val terminalStates = setOf(UploadEntryState.Completed, UploadEntryState.FailedPermanent)
        // This is a linear scan of every entry, returning the first non-terminal match in queue
        // order.
        return queue.entries().firstOrNull { entry ->
            entry.clientUploadId == clientUploadId && entry.state !in terminalStates
        }
    }

    /**
     * 暴露快照事件：发射 onQueueChanged
     */
    private fun emitQueueSnapshot() {
        val entries = queue.entries()
        // Only states that currently have entries appear in the map; a state with no entries is
        // absent rather than zero.
        val counts = entries.groupBy { it.state }.mapValues { it.value.size }
        emitter.onQueueChanged(totalCount = entries.size, countsByState = counts)
    }

    /**
     * 持久化更新条目。持久化失败时吞掉异常、记录日志，不阻断调度。
     */
    private fun tryUpdate(entry: UploadQueueEntry) {
        try {
            // Exceptions are only logged, so callers go on to emit events even when the stored
            // state did not change.
            queue.update(entry)
        } catch (e: Exception) {
            Log.e(TAG, "tryUpdate: 持久化失败 uploadId=${entry.uploadId}: ${e.message}")
        }
    }

    companion object {
        private const val TAG = "UploadExecutor"
    }
}

/**
 * 与认证相关的永久失败错误码集合。
 */
internal val AUTH_RELATED_FAILED_PERMANENT_CODES: Set<String> = setOf(
    "no_session",
    "missing_access_token",
    "session_expired",
    "auth_retry_limit",
)
