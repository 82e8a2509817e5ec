/*
 * Runs a single recording at a time as a state machine, with start, stop, interruption, watchdog,
 * resource and orphan-recovery entry points that mostly take one Mutex. start and recover create a
 * manifest and a pipeline, start the service, enter Recording and open the first segment. PCM
 * frames arrive through onPcm without the lock, feed silence detection and the rollover policy,
 * and launch locked coroutines that roll segments or stop on a full disk. currentRecordingId,
 * currentManifest and currentPipeline are set together and cleared together whenever a session
 * ends. Every state change goes through transitionTo, which emits StateChanged, syncs the
 * notification, updates the timing fields and publishes a snapshot. Pipeline events return through
 * pipelineEmit, which keeps the latest SegmentClosed so that onSegmentClosedInternal can enqueue
 * it for upload right after each close.
 */
package net.allavan.app.native_.recording.orchestrator

import android.os.SystemClock
import android.util.Log
import java.io.File
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.allavan.app.native_.logging.AppLog
import net.allavan.app.native_.recording.metering.MeteringComputer
import net.allavan.app.native_.recording.metering.MeteringSample
import net.allavan.app.native_.recording.model.CloseReason
import net.allavan.app.native_.recording.model.FailureReason
import net.allavan.app.native_.recording.model.RecordingOptions
import net.allavan.app.native_.recording.model.RecordingResult
import net.allavan.app.native_.recording.model.RecordingSession
import net.allavan.app.native_.recording.model.RecordingState
import net.allavan.app.native_.recording.model.SplitReason
import net.allavan.app.native_.recording.model.StartReason
import net.allavan.app.native_.recording.persistence.RecordingFilename
import net.allavan.app.native_.recording.persistence.SegmentManifest
import net.allavan.app.native_.recording.pipeline.RecordingPipeline
import net.allavan.app.native_.recording.pipeline.RolloverDecision
import net.allavan.app.native_.recording.pipeline.SegmentRolloverPolicy
import net.allavan.app.native_.recording.pipeline.SilenceDetector
import net.allavan.app.native_.recording.presentation.ListeningPresentationRevision
import net.allavan.app.native_.recording.presentation.ListeningPresentationSnapshot
import net.allavan.app.native_.recording.reliability.AudioRouteController
import net.allavan.app.native_.recording.reliability.BackoffPolicy
import net.allavan.app.native_.recording.reliability.InterruptionNotifier
import net.allavan.app.native_.recording.reliability.InterruptionRecoveryLoop
import net.allavan.app.native_.recording.reliability.MicTarget
import net.allavan.app.native_.recording.reliability.PressureAction
import net.allavan.app.native_.recording.reliability.RecordingHeartbeat
import net.allavan.app.native_.recording.reliability.RecordingHeartbeatProtocol
import net.allavan.app.native_.recording.reliability.ResourcePressure
import net.allavan.app.native_.recording.reliability.ResourceSignal
import net.allavan.app.native_.recording.service.RecordingServiceController
import net.allavan.app.native_.sweeper.DiskTier
import net.allavan.app.native_.sweeper.DiskWatermarkProbe

private const val TAG = "RecordingOrchestrator"

/**
 * 状态机唯一决策方。
 *
 * 状态流转：
 *   Idle → Activating → Recording → Stopping → Stopped → Idle（起录 / 停录）
 *   Recording → Recovering → Recording（中断恢复）
 *   Recovering → FailedTerminal（恢复失败）
 *
 * 所有状态变更经 [transitionTo]，由其同步通知栏、推送 StateChanged 事件并发布快照。
 */
class RecordingOrchestrator(
    // ---- 依赖注入 ----
    private val manifestFactory: (String) -> SegmentManifest,
    private val pipelineFactory: (String, SegmentManifest, ((OrchestratorEvent) -> Unit)) -> RecordingPipeline,
    private val serviceController: RecordingServiceController,
    private val silenceDetector: SilenceDetector,
    private val rolloverPolicy: SegmentRolloverPolicy,
    private val clock: () -> Instant = { Instant.now() },
    private val elapsedClock: () -> Long = { SystemClock.elapsedRealtime() },
    private val recordingIdFactory: () -> String = { UUID.randomUUID().toString() },
    // ---- 外部副作用（调用方注入） ----
    /** 把 segment 入队上传流水线（fire-and-forget）。 */
    private val enqueueUpload: (SegmentClosedInfo) -> Unit,
    /** 向外部分发事件。 */
    private val emit: (OrchestratorEvent) -> Unit,
    // ---- 协程 scope（用于 rollover 异步调用） ----
    private val scope: CoroutineScope,
    /** 指数退避策略；缺省使用默认参数。 */
    private val backoffPolicy: BackoffPolicy = BackoffPolicy(),
    /** 重激活 recorder 的挂起函数（成功=true, 失败=false）；缺省时总返回 false */
    private val reactivate: suspend () -> Boolean = { false },
    /** 麦克风路由控制器；null 时无外设可选 */
    private val routeController: AudioRouteController? = null,
    /** Watchdog 心跳；缺省使用 no-op */
    private val heartbeat: RecordingHeartbeatProtocol = RecordingHeartbeat.noOp,
    /** 中断 UI 通知接口；缺省使用 no-op */
    private val interruptionNotifier: InterruptionNotifier = InterruptionNotifier.NoOp,
    /**
     * InterruptionRecoveryLoop 工厂；null 时不启动恢复循环。
     *
     * 参数依次为：
     * onRestart — 恢复回调（调用 handleInterruptionEnded）
     * onUnresolved — 未恢复回调（传入 recordingId）
     * lastPcmAtMsProvider — 最近 PCM 帧时间
     *
     * 缺省时 handleInterruptionBegan 仍会切换到 Recovering，但不自动重试。
     */
    private val recoveryLoopFactory: ((suspend () -> Unit, suspend (String) -> Unit, () -> Long) -> InterruptionRecoveryLoop)? = null,
    // ---- 录音中音量采样 ----
    /**
     * 仪表计算器（可选）：每收到 PCM 帧即调用 [MeteringComputer.feed]，有读数时投递采样。
     *
     * null 时不采样；currentRecordingId 为 null 时采样被丢弃。
     */
    private val meteringComputer: MeteringComputer? = null,
    /**
     * 音量采样投递回调（可选）。
     */
    private val meteringEmit: (MeteringSample) -> Unit = {},
    /**
     * 倾听会话 ID 工厂；缺省生成随机 UUID。
     */
    private val listeningSessionIdFactory: () -> String = { UUID.randomUUID().toString() },
    /**
     * 快照投递回调。
     */
    private val publishSnapshot: (ListeningPresentationSnapshot) -> Unit = {},
    // ---- 磁盘水位探测 ----
    /**
     * 磁盘水位探测（可选）：用于起录前低存拒绝和 rollover 时的磁盘满停录。
     * null 时不探测水位。
     */
    private val diskWatermarkProbe: DiskWatermarkProbe? = null,
    // ---- 当前 tenantId / vaultId / 麦克风权限探针 ----
    /**
     * 返回当前 "tenantId" / "vaultId" 对（用于 start 前置门控）。
     */
    private val currentIdentityProvider: () -> Pair<String?, String?>,
    /**
     * 返回 RECORD_AUDIO 权限是否已授予。
     */
    private val microphonePermissionGranted: () -> Boolean,
) {
    // ---- 运行态 ----
    private val mutex = Mutex()

    // Only transitionTo assigns this. It is volatile because onPcm, handleRouteChanged and the
    // logging paths read it without holding the mutex.
    @Volatile
    var state: RecordingState = RecordingState.Idle
        private set

    // These three references are assigned in start/recover and nulled together on stop, on
    // rollback and on every terminal path. Volatile lets onPcm and currentActiveSegmentPaths read
    // them outside the lock.
    @Volatile private var currentRecordingId: String? = null
    @Volatile private var currentManifest: SegmentManifest? = null
    @Volatile private var currentPipeline: RecordingPipeline? = null

    // ===== 快照投影字段（@Volatile 保证跨线程可见性） =====

    /** 会话起点时间戳（ms）*/
    @Volatile private var sessionStartedAtMs: Long? = null

    /**
     * 最近一次会话的起点（ms）。在首次进入 Recording 时写入，转换到 Idle 时不清空。
     */
    @Volatile private var lastSessionStartedAtMs: Long? = null

    /** 当前会话中已累积的录音时长（ms，不含当前片段）*/
    @Volatile private var accumulatedRecordingMs: Long = 0L

    /** 最近一次进入 Recording 状态的时间戳（epoch ms），null 表示当前未在录音 */
    @Volatile private var recordingRunningSinceMs: Long? = null

    /**
     * 已发布快照的 revision（按无符号值解释）。
     *
     * 该字段只在 publishCurrentSnapshot() 成功构造快照后写入；快照构造失败时不推进。
     */
    @Volatile private var snapshotRevision: Long = 0L

    /**
     * 上次成功发布的快照。
     */
    @Volatile private var lastPublishedSnapshot: ListeningPresentationSnapshot = requireNotNull(
        ListeningPresentationSnapshot.createOrNull(
            revision = 0UL,
            phase = RecordingState.Idle,
            activeRecordingId = null,
            listeningSessionId = null,
            sessionStartedAtMs = null,
            lastSessionStartedAtMs = null,
            accumulatedRecordingMs = 0L,
            recordingRunningSinceMs = null
        )
    ) { "初始 idle 归零快照必然合法" }
    // Structured logger used only by the snapshot publishing path, for revision exhaustion,
    // invariant failures and delivery failures.
    private val snapshotLog = AppLog.tag("RecordingOrchestrator")

    // Returns either an empty set or exactly two absolute paths: the open segment file, and the
    // sidecar name that RecordingFilename derives from it in the same directory. The set is empty
    // when there is no pipeline or the pipeline reports no current segment.
    fun currentActiveSegmentPaths(): Set<String> {
        val segment = currentPipeline?.currentSegmentFile() ?: return emptySet()
        return setOf(
            segment.absolutePath,
            File(segment.parentFile, RecordingFilename.sidecarFor(segment.name)).absolutePath
        )
    }

    // Both values come from the presentation fields. They are null outside an active session,
    // because entering Idle, Activating, Stopped or FailedTerminal clears them.
    fun currentPipelineSessionContext(): OrchestratorSessionContext =
        OrchestratorSessionContext(
            sessionStartedAtMs = sessionStartedAtMs,
            listeningSessionId = listeningSessionId
        )

    // ---- 当前片段 / 整段录音起点（epoch ms）----
    @Volatile private var currentSegmentStartMs: Long = 0L
    // Set once per start or recover and never on rollover. Every elapsed value handed to the
    // rollover policy is therefore measured from the start of the whole recording. Example: start
    // at 1_000_000 and rollover at 1_300_000 gives onSegmentStart(300_000).
    @Volatile private var recordingStartMs: Long = 0L

    /** 倾听会话 ID（首次进入 Recording 时生成，进入 Idle/Activating/终态时清空） */
    @Volatile private var listeningSessionId: String? = null

    // ---- 最近一次 segment.closed 事件（由 onSegmentClosedInternal 消费）----
    private var lastSegmentClosed: OrchestratorEvent.SegmentClosed? = null

    // Deduplication key for watermark events. resetPresentationFields clears it, so the Activating
    // transition at each start makes the first Warning or Normal reading of that session emit
    // again.
    private var lastEmittedDiskTier: DiskTier? = null

    // ---- 最近一次 PCM 帧时间（elapsed ms，供 InterruptionRecoveryLoop 检查） ----
    @Volatile private var lastPcmAtMs: Long = 0L

    // ---- 当前运行中的 recovery loop 实例 ----
    @Volatile private var recoveryLoop: InterruptionRecoveryLoop? = null

    // ---- 采集重建连续失败计数（≥3 降级 FailedTerminal）----
    private var watchdogResetFailureCount: Int = 0

    // ---- 中断开始时刻（epoch ms）----
    @Volatile private var preemptionStartMs: Long = 0L

    /**
     * Pipeline 事件接收器：记下最近的 SegmentClosed 后转发给 [emit]。
     */
    fun pipelineEmit(event: OrchestratorEvent) {
        // The capture has to happen before onSegmentClosedInternal runs. That method reads
        // lastSegmentClosed immediately after closeCurrentSegment or rollover returns, so a
        // SegmentClosed emitted later than that is found as null and only logged, not enqueued.
        if (event is OrchestratorEvent.SegmentClosed) {
            lastSegmentClosed = event
        }
        emit(event)
    }

    // ================================================================
    // start — Activating → Recording
    // ================================================================

    /**
     * 开始录音：
     * 1. 进入 Activating，校验磁盘水位、身份与麦克风权限，不满足则回到 Idle 并抛出
     * 2. 创建 manifest / pipeline，启动 Service 后进入 Recording
     * 3. 启动首个片段；失败则回滚到 Idle
     */
    suspend fun start(options: RecordingOptions): RecordingSession = mutex.withLock {
        // Runs before any check and outside the try. If canTransition rejects Activating, for
        // example while already Recording, IllegalTransition propagates with no rollback and no
        // state change. Entering Activating also clears the session fields and
        // lastEmittedDiskTier.
        transitionTo(RecordingState.Activating, "")

        // ---- 起录前置：磁盘水位校验 ----
        diskWatermarkProbe?.read()?.let { reading ->
            val freeMB = (reading.freeBytes / 1_000_000L).toInt()
            when (reading.tier) {
                // currentRecordingId is normally null here because the previous session cleared
                // it, so the rejection event carries "". This throw and the gate throws below sit
                // outside the try, so each one returns to Idle explicitly instead of relying on
                // the rollback.
                DiskTier.Blocked -> {
                    emit(OrchestratorEvent.RecordingStartRejectedDiskFull(
                        recordingId = currentRecordingId ?: "",
                        freeMB = freeMB,
                    ))
                    transitionTo(RecordingState.Idle, "")
                    throw RecordingOrchestratorException.DiskFull(freeMB = freeMB)
                }
                DiskTier.Warning, DiskTier.Normal -> {
                    // Activating has just cleared lastEmittedDiskTier, so the first Warning or
                    // Normal reading of each start always emits.
                    emitDiskTierIfChanged(reading.tier, freeMB, currentRecordingId ?: "")
                }
            }
        }

        // ---- 前置门控 ----
        val (tId, vId) = currentIdentityProvider()
        // The gates run in order: disk, tenantId, vaultId, then microphone permission. A blank
        // string counts as missing the same as null, and each failure returns to Idle before
        // throwing.
        if (tId.isNullOrBlank()) {
            transitionTo(RecordingState.Idle, "")
            Log.e("RecordingOrchestrator", "start 前置缺失：tenantId")
            throw RecordingOrchestratorException.PreconditionMissing("tenantId")
        }
        if (vId.isNullOrBlank()) {
            transitionTo(RecordingState.Idle, "")
            Log.e("RecordingOrchestrator", "start 前置缺失：vaultId")
            throw RecordingOrchestratorException.PreconditionMissing("vaultId")
        }

        if (!microphonePermissionGranted()) {
            transitionTo(RecordingState.Idle, "")
            Log.e("RecordingOrchestrator", "start 被拒：麦克风权限未授予")
            throw RecordingOrchestratorException.PermissionDenied()
        }

        // Assigned before the try so the catch block can pass this id to the rollback. The id also
        // labels the StateChanged events from here on.
        val recordingId = recordingIdFactory()
        currentRecordingId = recordingId

        try {
            val startTime = clock()
            val manifest = manifestFactory(recordingId)
            manifest.create(recordingId, startTime)
            currentManifest = manifest

            // Passing ::pipelineEmit routes every pipeline event through the SegmentClosed capture
            // before it reaches emit.
            val pipeline = pipelineFactory(recordingId, manifest, ::pipelineEmit)
            currentPipeline = pipeline
            serviceController.startService(recordingId)
            // Must come before the RecordingSession is built. The Recording branch of transitionTo
            // generates listeningSessionId and sessionStartedAtMs, and the return statement reads
            // both.
            transitionTo(RecordingState.Recording, recordingId)

            heartbeat.start(recordingId)
            // Seeds the elapsed-clock timestamp that a recovery loop reads, so it starts from this
            // session and not from an earlier one. From now on onPcm refreshes it only while the
            // state is Recording.
            lastPcmAtMs = elapsedClock()

            // Each dismissal runs in runCatching, so a notifier failure is logged and cannot abort
            // a start that has already reached Recording.
            runCatching { interruptionNotifier.dismissDeadSwitchBanner() }
                .onFailure { Log.w("RecordingOrchestrator", "start: 撤销 dead switch 横幅失败 [rid=$recordingId]", it) }
            runCatching { interruptionNotifier.dismissInterruptionAlert() }
                .onFailure { Log.w("RecordingOrchestrator", "start: 撤销中断告警失败 [rid=$recordingId]", it) }

            // Both start fields take the same instant, so the first segment's offset from the
            // recording start is 0. This matches the onSegmentStart(0) call below.
            val segTime = clock()
            currentSegmentStartMs = segTime.toEpochMilli()
            recordingStartMs = segTime.toEpochMilli()
            pipeline.startSegment(StartReason.Initial)

            // A null id throws IllegalArgumentException inside the try, which triggers the
            // rollback the same way a pipeline failure does.
            val segId = requireNotNull(pipeline.currentSegmentId) { "startSegment 后 currentSegmentId 不应为 null" }
            rolloverPolicy.onSegmentStart(elapsedAtStart = 0L)
            silenceDetector.reset()

            return RecordingSession(recordingId, segId, listeningSessionId, sessionStartedAtMs)
        } catch (e: Throwable) {
            Log.e("RecordingOrchestrator", "start 失败，回滚到 Idle [rid=$recordingId]", e)
            rollbackToIdleAfterStartFailure(recordingId)
            throw e
        }
    }

    // Each teardown call is wrapped so one failing step does not skip the rest. The final
    // transition is wrapped as well, because canTransition may reject Idle from the current state;
    // in that case the state stays as it was and only the references are cleared.
    private fun rollbackToIdleAfterStartFailure(recordingId: String) {
        runCatching { stopRecoveryLoop() }
        runCatching { heartbeat.stop() }
        runCatching { serviceController.stopService() }
        currentPipeline = null
        currentManifest = null
        currentRecordingId = null
        recordingStartMs = 0L
        currentSegmentStartMs = 0L

        runCatching { transitionTo(RecordingState.Idle, recordingId) }
    }

    // ================================================================
    // stop — Recording → Stopping → Stopped → Idle
    // ================================================================

    /**
     * 停止录音。先关闭当前片段，再 finalize manifest。
     */
    suspend fun stop(recordingId: String): RecordingResult = mutex.withLock {
        // Holds the mutex for the whole stop, so it cannot interleave with start, rollover or
        // interruption handling.
        stopLocked(recordingId)
    }

    // The caller must already hold the mutex; stop and the disk-full rollover path both do. It
    // throws NoActiveRecording unless the state is Recording or Recovering and the id matches. The
    // defaults describe a user stop, while the disk-full path passes LowStorage/HardLimit instead.
    private fun stopLocked(
        recordingId: String,
        segmentCloseReason: CloseReason = CloseReason.UserStop,
        segmentSplitReason: SplitReason = SplitReason.ManualStop
    ): RecordingResult {
        // 进入 Stopping 前的状态，决定是否需要关闭当前片段
        val currentState = state
        if ((currentState != RecordingState.Recording && currentState != RecordingState.Recovering) ||
            currentRecordingId != recordingId
        ) {
            throw RecordingOrchestratorException.NoActiveRecording(recordingId, currentState.wire, currentRecordingId)
        }

        val pipeline = requirePipeline()
        val manifest = requireManifest()

        transitionTo(RecordingState.Stopping, recordingId)

        // In Recovering, handleInterruptionBegan has already closed and enqueued the segment, so
        // only a stop from Recording closes one here.
        if (currentState == RecordingState.Recording) {
            pipeline.closeCurrentSegment(segmentCloseReason, segmentSplitReason, null)
            onSegmentClosedInternal(recordingId)
        }

        val stoppedAt = clock()
        manifest.finalize(RecordingState.Stopped, stoppedAt)

        stopRecoveryLoop()
        runCatching { interruptionNotifier.dismissInterruptionAlert() }
            .onFailure { Log.w("RecordingOrchestrator", "stop: 撤销中断告警失败 [rid=$recordingId]", it) }
        heartbeat.stop()

        serviceController.stopService()

        // 在 transitionTo(Stopped) 清空投影字段之前保存会话信息
        val listeningSessionIdSnapshot = listeningSessionId
        val sessionStartedAtSnapshot = sessionStartedAtMs

        transitionTo(RecordingState.Stopped, recordingId)

        // Loaded after finalize so the result reports the persisted segments and state. If load
        // returns null, the fallback result uses stoppedAt, the Stopped wire value and an empty
        // segment list.
        val loadedManifest = manifest.load()
        val result = if (loadedManifest != null) {
            RecordingResult(
                recordingId = recordingId,
                endedAt = loadedManifest.endedAt,
                currentState = loadedManifest.currentState,
                segments = loadedManifest.segments,
                listeningSessionId = listeningSessionIdSnapshot,
                sessionStartedAtMs = sessionStartedAtSnapshot,
                sessionEndedAtMs = stoppedAt.toEpochMilli()
            )
        } else {
            Log.w(
                "RecordingOrchestrator",
                "stop: manifest.load() 返回 null，使用兜底 RecordingResult [rid=$recordingId]"
            )
            RecordingResult(
                recordingId = recordingId,
                endedAt = stoppedAt,
                currentState = RecordingState.Stopped.wire,
                segments = emptyList(),
                listeningSessionId = listeningSessionIdSnapshot,
                sessionStartedAtMs = sessionStartedAtSnapshot,
                sessionEndedAtMs = stoppedAt.toEpochMilli()
            )
        }

        // Cleared before the Idle transition, so that StateChanged falls back to the recordingId
        // argument. The pipeline and manifest references are dropped only after the state reaches
        // Idle.
        currentRecordingId = null
        transitionTo(RecordingState.Idle, recordingId)
        currentPipeline = null
        currentManifest = null

        return result
    }

    // ================================================================
    // onPcm — PCM 帧回调
    // ================================================================

    /**
     * PCM 帧回调：喂给 SilenceDetector + 更新心跳时间。
     *
     * rollover 决策命中后用 `scope.launch { mutex.withLock {...} }` 串行化到与 stop/start
     * 相同的互斥，拿到锁后再次检查状态，避免与停录并发。
     */
    fun onPcm(buffer: ShortArray, len: Int) {
        // Called without the mutex. Frames that arrive in any other state are ignored entirely: no
        // heartbeat time, no silence feed and no metering.
        if (state != RecordingState.Recording) return

        lastPcmAtMs = elapsedClock()

        val decision = silenceDetector.feed(buffer, len)
        // Measured on the wall clock from recordingStartMs, not on elapsedClock. Example:
        // recording started at 1_000_000 and the frame is handled at 1_450_000, so elapsed is
        // 450_000. The same value is reused as the metering sample's elapsedMs.
        val elapsed = clock().toEpochMilli() - recordingStartMs

        val rolloverDecision = rolloverPolicy.evaluate(elapsed, decision)
        // Each frame with a non-None decision launches its own coroutine. The decision is captured
        // at launch time and applied later under the lock, after the state check and the disk
        // checkpoint.
        if (rolloverDecision != RolloverDecision.None) {
            scope.launch {
                mutex.withLock {
                    // 拿到 mutex 后再次检查 state：已停录则放弃 rollover
                    if (state != RecordingState.Recording) return@withLock
                    // The disk probe is read again at each rollover checkpoint. A Blocked tier
                    // with a live id ends the recording instead of rolling it over.
                    val wm = diskWatermarkProbe?.read()
                    val rid = currentRecordingId
                    if (wm != null && rid != null && wm.tier == DiskTier.Blocked) {
                        val freeMB = (wm.freeBytes / 1_000_000L).toInt()
                        runCatching {
                            // Calls stopLocked directly because this block already holds the
                            // mutex. Kotlin's Mutex is not reentrant, so calling stop() here would
                            // suspend forever. RecordingStoppedDiskFull is emitted only after the
                            // stop succeeds.
                            stopLocked(rid, CloseReason.LowStorage, SplitReason.HardLimit)
                        }.onSuccess {
                            emit(OrchestratorEvent.RecordingStoppedDiskFull(
                                recordingId = rid, freeMB = freeMB,
                            ))
                        }.onFailure { error ->
                            Log.e("RecordingOrchestrator", "onPcm rollover 检查点：磁盘满停录失败 [rid=$rid]", error)
                            // Moves the state forward from wherever the failed stopLocked left it:
                            // Stopping goes to Stopped and Stopped goes to Idle.
                            forceRecoverAfterStopFailure(rid)
                        }
                        return@withLock
                    }
                    // Non-blocked tiers only notify, and only on a change, before the rollover
                    // proceeds.
                    if (wm != null && rid != null) {
                        val freeMB = (wm.freeBytes / 1_000_000L).toInt()
                        when (wm.tier) {
                            DiskTier.Warning -> emitDiskTierIfChanged(DiskTier.Warning, freeMB, rid)
                            DiskTier.Normal -> emitDiskTierIfChanged(DiskTier.Normal, freeMB, rid)
                            DiskTier.Blocked -> Unit
                        }
                    }
                    doRollover(rolloverDecision)
                }
            }
        }

        // 音量采样：仅在 currentRecordingId 非空时投递
        meteringComputer?.feed(buffer, len)?.let { reading ->
            val rid = currentRecordingId ?: return@let
            // When no segment is open the sample uses segment id 0. A sample is dropped when
            // currentRecordingId is null even though the computer was fed.
            val segId = currentPipeline?.currentSegmentId ?: 0L
            meteringEmit(
                MeteringSample(
                    recordingId = rid,
                    segmentId = segId,
                    averagePower = reading.averagePowerDbfs,
                    peakPower = reading.peakPowerDbfs,
                    elapsedMs = elapsed
                )
            )
        }
    }

    /**
     * 停止当前录音（若有）；失败只记录日志，不向外抛出。
     */
    suspend fun stopCurrentSafely() {
        // Reads the id without the lock. If the recording ends before stop() acquires the mutex,
        // stop throws NoActiveRecording, which is logged here like any other failure.
        val rid = currentRecordingId ?: run {
            Log.w("RecordingOrchestrator", "stopCurrentSafely: 无活跃录音，跳过")
            return
        }
        runCatching { stop(rid) }
            .onFailure { Log.w("RecordingOrchestrator", "stopCurrentSafely: stop() 失败 [rid=$rid]", it) }
    }

    // ================================================================
    // handleInterruptionBegan / handleInterruptionEnded — 中断恢复
    // ================================================================

    /**
     * 中断开始：Recording → Recovering。
     *
     * 流程：
     * 1. 必须在 Recording 状态（否则忽略）
     * 2. transitionTo(Recovering)
     * 3. 关闭当前片段（closeReason=Interruption/splitReason=Interruption）并入队上传
     * 4. emit(PreemptionBegan)
     * 5. 若注入了工厂，启动 InterruptionRecoveryLoop
     */
    suspend fun handleInterruptionBegan(reason: String): Unit = mutex.withLock {
        // A second interruption that arrives while already Recovering is ignored, so only one
        // segment close and one recovery loop happen per interruption.
        if (state != RecordingState.Recording) {
            Log.d("RecordingOrchestrator", "handleInterruptionBegan: state=$state 非 Recording，忽略 [reason=$reason]")
            return
        }
        val rid = requireNotNull(currentRecordingId) {
            "handleInterruptionBegan: currentRecordingId 为 null（state=$state）"
        }
        val pipeline = requirePipeline()

        // Transitions before the close so the Recovering branch of transitionTo adds the running
        // time up to this point. Example: running since 10_000 and interrupted at 25_000 adds
        // 15_000 to accumulatedRecordingMs.
        transitionTo(RecordingState.Recovering, rid)

        pipeline.closeCurrentSegment(
            closeReason = CloseReason.Interruption,
            splitReason = SplitReason.Interruption,
            null
        )
        onSegmentClosedInternal(rid)

        val beganAt = clock()
        // handleInterruptionEnded later subtracts this from its end time to report the preemption
        // duration.
        preemptionStartMs = beganAt.toEpochMilli()
        val since = DateTimeFormatter.ISO_INSTANT.format(beganAt)
        emit(
            OrchestratorEvent.PreemptionBegan(
                recordingId = rid,
                reason = reason,
                startedAt = since
            )
        )

        // 启动 InterruptionRecoveryLoop（若注入了工厂）
        stopRecoveryLoop()
        // Any previous loop is stopped first, so at most one exists. The restart callback goes
        // through handleInterruptionEnded, which takes the mutex itself. The lastPcmAtMs provider
        // reads the field on every call, and the field stops advancing while the state is
        // Recovering. With no factory, recoveryLoop stays null and nothing retries automatically.
        recoveryLoop = recoveryLoopFactory?.invoke(
            { handleInterruptionEnded() },
            { recordingId -> interruptionNotifier.postUnresolved(recordingId) },
            { lastPcmAtMs }
        )?.also { it.start(rid) }

        Log.d("RecordingOrchestrator", "handleInterruptionBegan: Recording→Recovering [rid=$rid, reason=$reason]")
    }

    // Safe to call when no loop is running; it clears the reference either way.
    private fun stopRecoveryLoop() {
        recoveryLoop?.stop()
        recoveryLoop = null
    }

    /**
     * 音频焦点丢失（仅记录，不作中断处理）。
     */
    fun handleAudioFocusLost(reason: String) {
        // Focus loss changes no state and emits nothing. Only handleInterruptionBegan moves a
        // recording into Recovering.
        Log.d(
            "RecordingOrchestrator",
            "audio_focus_lost [reason=$reason, state=$state] —— 仅记录，不作中断处理（spec §D8）"
        )
    }

    /**
     * 音频焦点恢复（仅记录，不作恢复处理）。
     */
    fun handleAudioFocusRegained() {
        Log.d(
            "RecordingOrchestrator",
            "audio_focus_regained [state=$state] —— 仅记录，不作恢复处理（spec §D8）"
        )
    }

    /**
     * 中断恢复：Recovering → Recording，开启新片段。
     *
     * 流程：
     * 1. 启动新片段（StartReason=ResumeAfterInterruption）；失败则降级为 FailedTerminal
     * 2. transitionTo(Recording)
     * 3. emit(PreemptionEnded + Recovered)
     */
    suspend fun handleInterruptionEnded(): Unit = mutex.withLock {
        // Acts only in Recovering, so repeated or late callbacks from the recovery loop do nothing
        // once the recording has resumed or ended.
        if (state != RecordingState.Recovering) {
            Log.d("RecordingOrchestrator", "handleInterruptionEnded: state=$state 非 Recovering，忽略")
            return
        }
        val rid = requireNotNull(currentRecordingId) {
            "handleInterruptionEnded: currentRecordingId 为 null（state=$state）"
        }

        val pipeline = requirePipeline()
        val manifest = requireManifest()
        // Emitted before the restart attempt, so listeners receive it even when the attempt fails
        // and the recording ends.
        emit(OrchestratorEvent.InterruptionEnded(rid))

        try {
            // Only an Exception triggers the terminal path. That path finalizes the manifest as
            // BackoffExhausted, tears down the loop, heartbeat and service, emits BackoffExhausted
            // and then Failed, and clears the references. An Error propagates and leaves the state
            // in Recovering.
            pipeline.startSegment(StartReason.ResumeAfterInterruption)
        } catch (e: Exception) {
            Log.e("RecordingOrchestrator", "handleInterruptionEnded: startSegment 失败，降级为 FailedTerminal [rid=$rid]", e)
            transitionTo(RecordingState.FailedTerminal, rid)
            runCatching { manifest.finalize(RecordingState.FailedTerminal, clock(), FailureReason.BackoffExhausted.wire) }
            postTerminalNotification(rid, FailureReason.BackoffExhausted.wire)
            stopRecoveryLoop()
            heartbeat.stop()
            serviceController.stopService()
            emit(OrchestratorEvent.BackoffExhausted(rid))
            emit(OrchestratorEvent.Failed(rid, FailureReason.BackoffExhausted.wire))
            currentPipeline = null
            currentManifest = null
            currentRecordingId = null
            return
        }

        // Re-entering Recording restarts recordingRunningSinceMs. listeningSessionId is still set,
        // so the same listening session continues across the interruption.
        transitionTo(RecordingState.Recording, rid)

        val resumeTime = clock()
        currentSegmentStartMs = resumeTime.toEpochMilli()
        // Example: recording started at 1_000_000 and resumed at 1_600_000, so the policy is told
        // the new segment begins 600_000 ms into the recording.
        val elapsed = currentSegmentStartMs - recordingStartMs
        rolloverPolicy.onSegmentStart(elapsed)
        silenceDetector.reset()

        val endedAt = clock()
        // Example: began at 5_000 and ended at 12_500 gives 7_500. coerceAtLeast keeps the
        // reported value at 0 or above if the wall clock moved backwards.
        val duration = endedAt.toEpochMilli() - preemptionStartMs
        val resumedAt = DateTimeFormatter.ISO_INSTANT.format(endedAt)
        emit(OrchestratorEvent.PreemptionEnded(recordingId = rid, endedAt = resumedAt, durationMs = duration.coerceAtLeast(0)))
        emit(OrchestratorEvent.Recovered(rid))

        runCatching { interruptionNotifier.dismissDeadSwitchBanner() }
            .onFailure { Log.w("RecordingOrchestrator", "handleInterruptionEnded: 清 dead switch 横幅失败 [rid=$rid]", it) }
        runCatching { interruptionNotifier.dismissInterruptionAlert() }
            .onFailure { Log.w("RecordingOrchestrator", "handleInterruptionEnded: 撤销中断告警失败 [rid=$rid]", it) }

        // The loop is stopped only after a successful resume. On the failure path above it is
        // stopped during teardown.
        stopRecoveryLoop()
        Log.d("RecordingOrchestrator", "handleInterruptionEnded: Recovering→Recording [rid=$rid, durationMs=$duration]")
    }

    // Notification failures are logged and swallowed so the terminal teardown that follows still
    // runs.
    private suspend fun postTerminalNotification(recordingId: String, reason: String) {
        runCatching { interruptionNotifier.postTerminal(recordingId, reason) }
            .onFailure { Log.w("RecordingOrchestrator", "postTerminal 失败 [rid=$recordingId, reason=$reason]", it) }
    }

    // ================================================================
    // handleWatchdogAnomaly — 采集重建
    // ================================================================

    /**
     * Watchdog 异常回调：重建采集。
     *
     * 流程：
     * 1. 校验 state==Recording
     * 2. emit DropFrameDetected
     * 3. 有 active segment 时 rollover（CloseReason=AbandonedDueToReset / SplitReason=MediaServicesReset），
     *    否则直接 startSegment(MediaServicesReset)
     * 4. 成功 → emit SegmentAbandoned + MediaServicesReset + Recovered
     *
     * 若连续 3 次重建失败 → FailedTerminal（mediaServicesUnrecoverable）。
     */
    suspend fun handleWatchdogAnomaly(): Unit = mutex.withLock {
        // Watchdog anomalies are ignored outside Recording, including during Recovering, when no
        // segment is open.
        if (state != RecordingState.Recording) {
            Log.d("RecordingOrchestrator", "handleWatchdogAnomaly: state=$state 非 Recording，忽略")
            return
        }
        val rid = requireNotNull(currentRecordingId) {
            "handleWatchdogAnomaly: currentRecordingId 为 null（state=$state）"
        }
        val pipeline = requirePipeline()
        val manifest = requireManifest()

        // The reported abandoned id is 0 when no segment is open.
        val abandonedSegmentId = pipeline.currentSegmentId ?: 0L
        emit(OrchestratorEvent.DropFrameDetected(
            recordingId = rid,
            segmentId = abandonedSegmentId
        ))

        // With an open segment, rollover closes it as AbandonedDueToReset and opens a
        // MediaServicesReset segment in one call. Without one, a new segment is simply started.
        val hadActive = pipeline.currentSegmentId != null
        val rebuilt = try {
            if (hadActive) {
                pipeline.rollover(
                    closeReason = CloseReason.AbandonedDueToReset,
                    nextStartReason = StartReason.MediaServicesReset,
                    splitReason = SplitReason.MediaServicesReset,
                    silenceMs = null
                )
            } else {
                pipeline.startSegment(StartReason.MediaServicesReset)
            }
            true
        } catch (e: Exception) {
            // The count carries across calls and resets only on a successful rebuild or when the
            // terminal threshold is reached. Below the threshold the method returns with the state
            // still Recording.
            watchdogResetFailureCount++
            Log.w(
                "RecordingOrchestrator",
                "handleWatchdogAnomaly: 采集重建失败（第 $watchdogResetFailureCount 次）[rid=$rid]",
                e
            )
            false
        }

        if (rebuilt) {
            // 成功 → 重置失败计数，emit 事件
            watchdogResetFailureCount = 0
            // Cleared rather than passed to onSegmentClosedInternal, so a SegmentClosed captured
            // from the abandoned segment is not enqueued for upload on this path.
            lastSegmentClosed = null
            emit(OrchestratorEvent.SegmentAbandoned(
                recordingId = rid, segmentId = abandonedSegmentId,
                reason = "mediaServicesReset",
            ))
            emit(OrchestratorEvent.MediaServicesReset(rid))
            emit(OrchestratorEvent.Recovered(rid))

            silenceDetector.reset()
            val recoveredAt = clock()
            currentSegmentStartMs = recoveredAt.toEpochMilli()
            rolloverPolicy.onSegmentStart(currentSegmentStartMs - recordingStartMs)
            return
        }

        // 连续失败 3 次 → FailedTerminal
        if (watchdogResetFailureCount >= MAX_WATCHDOG_RESET_ATTEMPTS) {
            // Reached on the third consecutive failure. Example: failures on calls 1 and 2 only
            // log, and a failure on call 3 ends the recording with MediaServicesUnrecoverable.
            Log.e("RecordingOrchestrator", "handleWatchdogAnomaly: 连续失败 ${MAX_WATCHDOG_RESET_ATTEMPTS} 次，进入 FailedTerminal [rid=$rid]")
            runCatching {
                // Wrapped so that a manifest write failure does not prevent notification, teardown
                // and the terminal transition.
                manifest.finalize(RecordingState.FailedTerminal, clock(), FailureReason.MediaServicesUnrecoverable.wire)
            }
            postTerminalNotification(rid, FailureReason.MediaServicesUnrecoverable.wire)
            stopRecoveryLoop()
            heartbeat.stop()
            serviceController.stopService()
            transitionTo(RecordingState.FailedTerminal, rid)
            emit(OrchestratorEvent.Failed(
                recordingId = rid,
                reason = FailureReason.MediaServicesUnrecoverable.wire
            ))
            currentPipeline = null
            currentManifest = null
            currentRecordingId = null
            watchdogResetFailureCount = 0
        }
    }

    // The threshold counts consecutive failures, since any successful rebuild resets the count to
    // zero.
    companion object {
        /** 连续采集重建失败阈值（达到即降级 FailedTerminal）。 */
        private const val MAX_WATCHDOG_RESET_ATTEMPTS = 3
    }

    // ================================================================
    // handleResourceSignal / handleRouteChanged — 资源 / 路由
    // ================================================================

    /**
     * 资源压力信号：通过 [ResourcePressure] 映射为 [PressureAction] 并执行：
     *
     * - [PressureAction.Rollover]：在 Recording 状态下立即 rollover segment；非 Recording 状态忽略。
     * - [PressureAction.Toast]：仅 log。
     * - [PressureAction.FatalStop]：关闭当前片段 + finalize manifest（FailedTerminal）+ postTerminal +
     *   heartbeat stop + service stopService + transitionTo(FailedTerminal) + emit Failed。
     */
    suspend fun handleResourceSignal(signal: ResourceSignal, freeMB: Int? = null): Unit = mutex.withLock {
        // Warning and critical events go out whenever a recording id exists, in any state. An
        // unknown freeMB is sent as -1.
        val rid = currentRecordingId

        // WARNING/CRITICAL 仅告警，携带 remainingSpaceMB（未知时为 -1）
        when (signal) {
            ResourceSignal.DiskWarning200 -> {
                rid?.let {
                    emit(OrchestratorEvent.DiskPressureWarn(
                        recordingId = it, freeMB = freeMB ?: -1,
                    ))
                }
            }
            ResourceSignal.DiskCritical50 -> {
                rid?.let {
                    emit(OrchestratorEvent.DiskPressureCritical(
                        recordingId = it, freeMB = freeMB ?: -1,
                    ))
                }
            }
            else -> Unit
        }

        // The action is applied after the warning events. Rollover and FatalStop act only in
        // Recording, while Toast only logs.
        val action = ResourcePressure.translate(signal)
        when (action) {
            is PressureAction.Rollover -> {
                if (state != RecordingState.Recording) {
                    Log.d("RecordingOrchestrator", "handleResourceSignal: state=$state 非 Recording，忽略 Rollover [signal=$signal]")
                    return
                }
                doPressureRollover(action.closeReason)
            }
            is PressureAction.Toast -> {
                Log.d("RecordingOrchestrator", "handleResourceSignal: Toast [key=${action.messageKey}]，暂静默")
            }
            is PressureAction.FatalStop -> {
                if (state != RecordingState.Recording) {
                    Log.d("RecordingOrchestrator", "handleResourceSignal: state=$state 非 Recording，忽略 FatalStop [signal=$signal]")
                    return
                }
                val recordingId = requireNotNull(currentRecordingId) {
                    "handleResourceSignal FatalStop: currentRecordingId 为 null"
                }
                // FatalStop always closes with LowStorage/HardLimit whatever the signal was. The
                // manifest and the Failed event carry action.reason, and the segment written so
                // far is enqueued before finalize.
                val pipeline = requirePipeline()
                val manifest = requireManifest()
                // 关闭当前 segment，保留已写入的内容
                pipeline.closeCurrentSegment(
                    closeReason = CloseReason.LowStorage,
                    splitReason = SplitReason.HardLimit,
                    null
                )
                onSegmentClosedInternal(recordingId)
                val failedAt = clock()
                manifest.finalize(RecordingState.FailedTerminal, failedAt, action.reason.wire)
                postTerminalNotification(recordingId, action.reason.wire)
                stopRecoveryLoop()
                heartbeat.stop()
                serviceController.stopService()
                // The terminal transition clears the presentation fields and cancels the
                // notification. The references are cleared after it, so StateChanged still carries
                // the live id.
                transitionTo(RecordingState.FailedTerminal, recordingId)
                emit(OrchestratorEvent.Failed(recordingId = recordingId, reason = action.reason.wire))
                currentPipeline = null
                currentManifest = null
                currentRecordingId = null
            }
        }
    }

    /**
     * 音频路由变化：转发为 [OrchestratorEvent.RouteChanged]。
     */
    fun handleRouteChanged(route: Map<String, Any?>, bluetoothMicAvailable: Boolean) {
        // Forwarded without the lock or a state check. When no recording is active the event
        // carries "".
        val rid = currentRecordingId ?: ""
        Log.d(
            "RecordingOrchestrator",
            "handleRouteChanged: portType=${route["portType"]}, btAvail=$bluetoothMicAvailable [rid=$rid]"
        )
        emit(OrchestratorEvent.RouteChanged(
            recordingId = rid,
            route = route,
            bluetoothMicAvailable = bluetoothMicAvailable
        ))
    }

    /**
     * 切换麦克风设备：通过 [AudioRouteController] 执行 selectInput，不重启录音。
     */
    suspend fun switchMic(target: MicTarget) {
        // No state check is made, so selectInput runs whether or not a recording is active. A
        // missing controller or a false result is only logged.
        val ctl = routeController
        if (ctl == null) {
            Log.d("RecordingOrchestrator", "switchMic: routeController 未注入，跳过 [target=$target]")
            return
        }
        val ok = ctl.selectInput(target)
        if (!ok) {
            Log.w("RecordingOrchestrator", "switchMic: selectInput 失败（无可用目标设备）[target=$target]")
        } else {
            Log.d("RecordingOrchestrator", "switchMic: selectInput 成功 [target=$target]")
        }
    }

    // ================================================================
    // recover / discard / markStopped — 孤儿录音处理
    // ================================================================

    /**
     * 恢复孤儿录音。
     *
     * 流程：
     *   1. 校验 state == Idle
     *   2. transitionTo(Activating) + startService
     *   3. 加载 manifest（若不存在则新建）
     *   4. 重建 RecordingPipeline（复用 orphanId，不新生成 recordingId）
     *   5. transitionTo(Recording) → startSegment(UserResumeAfterPause)
     */
    suspend fun recover(orphanId: String): RecordingSession = mutex.withLock {
        // check throws IllegalStateException before any field or state changes, so a rejected call
        // leaves everything untouched.
        check(state == RecordingState.Idle) {
            "recover() 非法：当前状态=$state，必须在 Idle 状态下执行（orphanId=$orphanId）"
        }

        // Set before Activating so that StateChanged carries orphanId and the rollback in the
        // catch has the same id.
        currentRecordingId = orphanId
        transitionTo(RecordingState.Activating, orphanId)
        // As in start, every step after Activating is rolled back to Idle when it throws.
        try {
            // Unlike start, the service is started before the manifest is opened, and there are no
            // disk, identity or permission gates.
            serviceController.startService(orphanId)

            val resumeTime = clock()
            val manifest = manifestFactory(orphanId)
            // A failing load is treated the same as a missing manifest: a new one is created with
            // the resume time. An existing manifest is reused without being re-created.
            val loaded = runCatching { manifest.load() }.getOrNull()
            if (loaded == null) {
                manifest.create(orphanId, resumeTime)
                Log.d("RecordingOrchestrator", "recover: manifest 不存在，新建 [orphanId=$orphanId]")
            } else {
                Log.d("RecordingOrchestrator", "recover: 加载已有 manifest [orphanId=$orphanId, state=${loaded.currentState}]")
            }
            currentManifest = manifest

            // 重建 pipeline（用已有 manifest）
            val pipeline = pipelineFactory(orphanId, manifest, ::pipelineEmit)
            currentPipeline = pipeline

            transitionTo(RecordingState.Recording, orphanId)

            heartbeat.start(orphanId)
            lastPcmAtMs = elapsedClock()

            runCatching { interruptionNotifier.dismissDeadSwitchBanner() }
                .onFailure { Log.w("RecordingOrchestrator", "recover: 清 dead switch 横幅失败 [orphanId=$orphanId]", it) }
            runCatching { interruptionNotifier.dismissInterruptionAlert() }
                .onFailure { Log.w("RecordingOrchestrator", "recover: 撤销中断告警失败 [orphanId=$orphanId]", it) }

            val segTime = clock()
            currentSegmentStartMs = segTime.toEpochMilli()
            // recordingStartMs resets to the resume time, so rollover elapsed counts from the
            // recovery and not from the orphan's original start. The Activating transition also
            // gave this resume a fresh listening session.
            recordingStartMs = segTime.toEpochMilli()
            pipeline.startSegment(StartReason.UserResumeAfterPause)

            val segId = requireNotNull(pipeline.currentSegmentId) { "recover: startSegment 后 currentSegmentId 不应为 null" }
            rolloverPolicy.onSegmentStart(elapsedAtStart = 0L)
            silenceDetector.reset()

            Log.d("RecordingOrchestrator", "recover: 恢复成功 [orphanId=$orphanId, segmentId=$segId]")

            return RecordingSession(orphanId, segId, listeningSessionId, sessionStartedAtMs)
        } catch (e: Throwable) {
            Log.e("RecordingOrchestrator", "recover 失败，回滚到 Idle [orphanId=$orphanId]", e)
            // Failure handling is shared with start: best-effort teardown, references cleared,
            // Idle, then rethrow.
            rollbackToIdleAfterStartFailure(orphanId)
            throw e
        }
    }

    /**
     * 丢弃孤儿录音。
     *
     * 若 manifest 存在，则 finalize 为 FailedTerminal（原因 userDiscarded）；不删除本地已录片段。
     * 失败只记录日志。
     */
    fun discard(orphanId: String) {
        // Runs without the mutex or a state check, and works from whatever manifestFactory returns
        // for orphanId. Finalize records the literal reason "userDiscarded", and any load or
        // finalize failure is only logged.
        val manifest = manifestFactory(orphanId)
        runCatching {
            val loaded = manifest.load()
            if (loaded != null) {
                manifest.finalize(RecordingState.FailedTerminal, clock(), "userDiscarded")
                Log.d("RecordingOrchestrator", "discard: 已 finalize manifest [orphanId=$orphanId]")
            } else {
                Log.d("RecordingOrchestrator", "discard: manifest 不存在，跳过 finalize [orphanId=$orphanId]")
            }
        }.onFailure { err ->
            Log.w("RecordingOrchestrator", "discard: manifest finalize 失败 [orphanId=$orphanId]", err)
        }
    }

    /**
     * 将孤儿录音的 manifest 终态落为 stopped（若 manifest 存在）。
     */
    fun markStopped(orphanId: String) {
        // Same shape as discard but finalizes as Stopped with no reason; a missing manifest is
        // skipped.
        val manifest = manifestFactory(orphanId)
        runCatching {
            val loaded = manifest.load()
            if (loaded != null) {
                manifest.finalize(RecordingState.Stopped, clock())
                Log.d("RecordingOrchestrator", "markStopped: 已 finalize manifest [orphanId=$orphanId]")
            } else {
                Log.d("RecordingOrchestrator", "markStopped: manifest 不存在，跳过 [orphanId=$orphanId]")
            }
        }.onFailure { err ->
            Log.w("RecordingOrchestrator", "markStopped: manifest finalize 失败 [orphanId=$orphanId]", err)
        }
    }

    // ================================================================
    // 内部辅助方法
    // ================================================================

    /** 执行片段 rollover，启动新片段。 */
    private fun doRollover(decision: RolloverDecision) {
        // Called only from the locked rollover coroutine in onPcm, after it has confirmed the
        // state is Recording.
        val rid = currentRecordingId ?: run {
            Log.w("RecordingOrchestrator", "doRollover: currentRecordingId 为 null，跳过 rollover")
            return
        }
        val pipeline = requirePipeline()

        when (decision) {
            RolloverDecision.Silence -> {
                // Read before the rollover because silenceDetector.reset() at the end of this
                // method clears the accumulated silence.
                val silenceMs = silenceDetector.silenceMsAccumulated()
                pipeline.rollover(
                    closeReason = CloseReason.RolloverElastic,
                    nextStartReason = StartReason.RolloverElastic,
                    splitReason = SplitReason.SilenceWindow,
                    silenceMs = silenceMs
                )
            }
            RolloverDecision.HardLimit -> pipeline.rollover(
                closeReason = CloseReason.RolloverElastic,
                nextStartReason = StartReason.RolloverElastic,
                splitReason = SplitReason.HardLimit,
                silenceMs = null
            )
            // onPcm never passes None here, but the when expression needs the branch. It returns
            // without touching timing or the detector.
            RolloverDecision.None -> return
        }
        // The rollover emits SegmentClosed through pipelineEmit, and this call enqueues that
        // closed segment.
        onSegmentClosedInternal(rid)

        val rolledAt = clock()
        currentSegmentStartMs = rolledAt.toEpochMilli()
        // Example: recordingStartMs 1_000_000 and rolled at 1_900_000 gives
        // onSegmentStart(900_000).
        rolloverPolicy.onSegmentStart(elapsedAtStart = currentSegmentStartMs - recordingStartMs)
        silenceDetector.reset()
    }

    /** 执行按压力信号触发的强制 rollover。 */
    private fun doPressureRollover(closeReason: CloseReason) {
        val rid = currentRecordingId ?: run {
            Log.w("RecordingOrchestrator", "doPressureRollover: currentRecordingId 为 null，跳过 [closeReason=$closeReason]")
            return
        }
        val pipeline = requirePipeline()
        // 新片段的 StartReason 与 CloseReason 对应
        val nextStartReason = when (closeReason) {
            CloseReason.RolloverDiskPressure -> StartReason.RolloverDiskPressure
            CloseReason.RolloverThermalPressure -> StartReason.RolloverThermalPressure
            CloseReason.RolloverMemoryWarning -> StartReason.RolloverMemoryWarning
            else -> StartReason.RolloverElastic
        }
        // The split reason is always HardLimit here. Example: RolloverThermalPressure closes and
        // reopens with the matching StartReason, while any close reason not listed starts the next
        // segment as RolloverElastic.
        pipeline.rollover(
            closeReason = closeReason,
            nextStartReason = nextStartReason,
            splitReason = SplitReason.HardLimit,
            silenceMs = null
        )
        onSegmentClosedInternal(rid)

        val rolledAt = clock()
        currentSegmentStartMs = rolledAt.toEpochMilli()
        rolloverPolicy.onSegmentStart(elapsedAtStart = currentSegmentStartMs - recordingStartMs)
        silenceDetector.reset()
    }

    /**
     * 仅在 tier 变化时 emit 水位事件（避免重复告警）。
     *
     * - Warning → emit DiskWatermarkWarning
     * - Normal → emit DiskWatermarkNormal
     * - Blocked 由调用方处理，不在此 emit
     */
    private fun emitDiskTierIfChanged(tier: DiskTier, freeMB: Int, recordingId: String) {
        // Example: Warning then Warning emits once, and a later Normal emits DiskWatermarkNormal.
        // The shown callers pass only Warning or Normal.
        if (tier == lastEmittedDiskTier) return
        lastEmittedDiskTier = tier
        when (tier) {
            DiskTier.Warning -> emit(OrchestratorEvent.DiskWatermarkWarning(
                recordingId = recordingId, freeMB = freeMB,
            ))
            DiskTier.Normal -> emit(OrchestratorEvent.DiskWatermarkNormal(
                recordingId = recordingId,
            ))
            DiskTier.Blocked -> {
                // 不 emit；调用方走 stopLocked(LowStorage) + RecordingStoppedDiskFull 路径
            }
        }
    }

    /** 停录失败后尽力把状态推进到 Idle 并释放资源。 */
    private fun forceRecoverAfterStopFailure(recordingId: String) {
        // Handles only the two states a failed stopLocked can leave behind after reaching
        // Stopping. If it failed earlier, for example with NoActiveRecording while Recording,
        // neither branch runs. Example: finalize throws, so Stopping goes to Stopped and then Idle
        // with the references cleared.
        if (state == RecordingState.Stopping) {
            runCatching { transitionTo(RecordingState.Stopped, recordingId) }
                .onFailure { error ->
                    Log.e(
                        "RecordingOrchestrator",
                        "forceRecoverAfterStopFailure: Stopping→Stopped 失败 [rid=$recordingId]",
                        error
                    )
                }
        }
        if (state == RecordingState.Stopped) {
            runCatching { stopRecoveryLoop() }
            runCatching { heartbeat.stop() }
            runCatching { serviceController.stopService() }
            // The references are cleared before Idle, so that StateChanged takes the recordingId
            // argument.
            currentPipeline = null
            currentManifest = null
            currentRecordingId = null
            runCatching { transitionTo(RecordingState.Idle, recordingId) }
                .onFailure { error ->
                    Log.e(
                        "RecordingOrchestrator",
                        "forceRecoverAfterStopFailure: Stopped→Idle 失败 [rid=$recordingId]",
                        error
                    )
                }
        }
    }

    /**
     * 片段关闭后投递上传：取 [pipelineEmit] 记下的最近 SegmentClosed 事件，文件存在时入队。
     */
    private fun onSegmentClosedInternal(recordingId: String) {
        val closed = lastSegmentClosed ?: run {
            Log.w("RecordingOrchestrator", "onSegmentClosedInternal: 未捕获到 SegmentClosed 事件 [rid=$recordingId]")
            return
        }
        // Consumed before the file check so that a skipped event cannot be picked up again by the
        // next close.
        lastSegmentClosed = null

        // 文件不存在则跳过入队
        if (!File(closed.finalPath).exists()) {
            Log.w(
                "RecordingOrchestrator",
                "onSegmentClosedInternal: 段文件不存在，跳过入队 [rid=$recordingId, segId=${closed.segmentId}, path=${closed.finalPath}]"
            )
            return
        }

        // enqueueUpload 是外部副作用；其异常在此吞掉，不影响录音流程。
        val info = SegmentClosedInfo(
            recordingId = recordingId,
            segmentId = closed.segmentId,
            finalPath = closed.finalPath,
            durationMs = closed.durationMs,
            sizeBytes = closed.sizeBytes
        )
        // Only an Exception from enqueueUpload is swallowed. Recording continues and the segment
        // is not retried here.
        try {
            enqueueUpload(info)
        } catch (e: Exception) {
            Log.e("RecordingOrchestrator", "onSegmentClosedInternal: enqueueUpload 抛出异常（已吞，不影响录音）", e)
        }
    }

    /** 获取 pipeline，若为 null 则为状态机错误。 */
    private fun requirePipeline(): RecordingPipeline = requireNotNull(currentPipeline) {
        "requirePipeline: currentPipeline 为 null，" +
            "当前状态=$state（应在 Recording/Recovering/Stopping 路径调用）"
    }

    /** 获取 manifest，若为 null 则为状态机错误。 */
    private fun requireManifest(): SegmentManifest = requireNotNull(currentManifest) {
        "requireManifest: currentManifest 为 null，" +
            "当前状态=$state（应在 Recording/Recovering/Stopping 路径调用）"
    }

    // ================================================================
    // 倾听状态快照
    // ================================================================

    /**
     * 返回最近一次成功发布的快照。
     */
    fun currentSnapshot(): ListeningPresentationSnapshot {
        // Can lag the current state when the latest publish was skipped because of revision
        // exhaustion or an invariant failure.
        return lastPublishedSnapshot
    }

    /**
     * 发布当前状态快照（由 [transitionTo] 在状态转换后调用）。
     * revision 单调推进，耗尽时记录结构化错误；快照不变量失败时记录真实 state。
     */
    private fun publishCurrentSnapshot() {
        // The revision is stored as a Long but treated as unsigned. When next returns null nothing
        // is published, while the state change that triggered it stays applied.
        val nextRevision = ListeningPresentationRevision.next(snapshotRevision.toULong())
        if (nextRevision == null) {
            snapshotLog.error(
                "recording.snapshot.revision_exhausted",
                mapOf("revision" to snapshotRevision.toULong().toString())
            )
            return
        }

        // Outside active phases the session fields publish as null or 0. lastSessionStartedAtMs is
        // always included, so Idle snapshots after a stop still carry the last session start.
        val activeSession = ListeningPresentationSnapshot.isActivePhase(state)
        val recordingIdAtPublish = if (activeSession) currentRecordingId else null
        val listeningSessionIdAtPublish = if (activeSession) listeningSessionId else null
        val sessionStartedAtAtPublish = if (activeSession) sessionStartedAtMs else null
        val accumulatedAtPublish = if (activeSession) accumulatedRecordingMs else 0L
        val runningSinceAtPublish = if (activeSession) recordingRunningSinceMs else null

        // A null from createOrNull means the field combination failed the snapshot's invariants.
        // In that case the revision and lastPublishedSnapshot stay unchanged.
        val snapshot = ListeningPresentationSnapshot.createOrNull(
            revision = nextRevision,
            phase = state,
            activeRecordingId = recordingIdAtPublish,
            listeningSessionId = listeningSessionIdAtPublish,
            sessionStartedAtMs = sessionStartedAtAtPublish,
            lastSessionStartedAtMs = lastSessionStartedAtMs,
            accumulatedRecordingMs = accumulatedAtPublish,
            recordingRunningSinceMs = runningSinceAtPublish
        ) ?: run {
            snapshotLog.error(
                "recording.snapshot.invariant_violated",
                mapOf(
                    "phase" to state.wire,
                    "has_recording_id" to (recordingIdAtPublish != null).toString(),
                    "has_session_id" to (listeningSessionIdAtPublish != null).toString(),
                    "accumulated_ms" to accumulatedAtPublish.toString(),
                    "running_since_null" to (runningSinceAtPublish == null).toString()
                )
            )
            return
        }

        // Updated before delivery, so a failed publishSnapshot still uses up its revision and the
        // next publish takes the following number.
        snapshotRevision = nextRevision.toLong()
        lastPublishedSnapshot = snapshot
        runCatching {
            publishSnapshot(snapshot)
        }.onFailure { error ->
            // 投递失败只记录，不重发同一 revision
            snapshotLog.warn(
                "recording.snapshot.publish_failed",
                mapOf(
                    "phase" to snapshot.phase.wire,
                    "revision" to snapshot.revision.toString(),
                    "error" to (error.message ?: error::class.simpleName ?: "unknown")
                )
            )
        }
    }

    /**
     * 清零所有快照投影字段到默认值。
     * 仅在 transitionTo(Idle/Activating/Stopped/FailedTerminal) 分支调用。
     */
    private fun resetPresentationFields() {
        // lastSessionStartedAtMs is deliberately not cleared here, which lets it survive across
        // sessions.
        listeningSessionId = null
        sessionStartedAtMs = null
        accumulatedRecordingMs = 0L
        recordingRunningSinceMs = null
        lastEmittedDiskTier = null
    }

    /** 流转状态并同步更新通知栏 + 推送 StateChanged 事件；状态转换后自动发布快照。 */
    private fun transitionTo(target: RecordingState, recordingId: String) {
        // A rejected transition throws before anything is assigned, so state, events, notification
        // and snapshot all stay unchanged.
        val from = state
        if (!from.canTransition(target)) {
            throw RecordingOrchestratorException.IllegalTransition(
                from = from.wire,
                to = target.wire,
                recordingId = recordingId
            )
        }
        state = target
        // state is already updated when this fires, so listeners that read state see the new
        // value. The event id prefers currentRecordingId over the argument.
        emit(OrchestratorEvent.StateChanged(
            recordingId = currentRecordingId ?: recordingId,
            from = from.wire,
            to = target.wire
        ))

        // 通知栏同步：录音活跃显示、其他状态取消
        if (target.showsRecordingNotification) {
            serviceController.updateNotification(target)
        } else {
            serviceController.cancelNotification()
        }

        // 快照投影字段随状态更新
        when (target) {
            RecordingState.Recording -> {
                // Example: Recording at 1_000 creates the session (start 1_000), Recovering at
                // 4_000 accumulates 3_000, Recording at 9_000 keeps the session id and resets
                // runningSince to 9_000, and Stopping at 10_000 brings the total to 4_000.
                val now = clock().toEpochMilli()
                // 首次进入 Recording 时生成 listening_session_id
                if (listeningSessionId == null) {
                    listeningSessionId = listeningSessionIdFactory()
                    sessionStartedAtMs = now
                    lastSessionStartedAtMs = now
                }
                // 无论是否为首次，开始计时本段录音
                recordingRunningSinceMs = now
            }
            RecordingState.Recovering,
            RecordingState.Stopping -> {
                // 离开 Recording 时累加本段已录时长
                val since = recordingRunningSinceMs
                // since is null when Stopping follows Recovering, because that time was already
                // added, so it is not counted twice.
                if (since != null) {
                    accumulatedRecordingMs += (clock().toEpochMilli() - since).coerceAtLeast(0L)
                    recordingRunningSinceMs = null
                }
            }
            // Activating also clears the fields, so every start or recover begins with a fresh
            // listening session and a zero total.
            RecordingState.Idle,
            RecordingState.Stopped,
            RecordingState.FailedTerminal,
            RecordingState.Activating -> {
                // 清零所有计时字段
                resetPresentationFields()
            }
        }
        // Runs after every successful transition, so each state change yields at most one snapshot
        // revision.
        publishCurrentSnapshot()
    }
}
