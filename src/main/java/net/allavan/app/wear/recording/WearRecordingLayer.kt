/*
 * Assembles the watch recording engine once per process and hands its parts to the rest of the
 * app. bootstrap takes a lock, then doBootstrap builds audio capture, the recording orchestrator,
 * reliability monitors, the upload queue and executor, the sweeper and the retention coordinator.
 * Each started resource registers an undo action, so a failure partway cancels the shared
 * coroutine scope and clears the published references. The parts are wired by closures that read
 * lateinit locals or volatile references when they are called, so construction order decides what
 * works when. Orchestrator snapshots pass through a subsystem gate and then into a StateFlow,
 * while upload workers read their collaborators from static UploadWorkerDependencies slots filled
 * here.
 */
package net.allavan.app.wear.recording

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.os.StatFs
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.allavan.app.native_.auth.AuthManager
import net.allavan.app.native_.auth.AuthSession
import net.allavan.app.native_.recording.capture.AudioSettings
import net.allavan.app.native_.recording.capture.LiveAudioCapture
import net.allavan.app.native_.recording.local.LocalRecordingScanner
import net.allavan.app.native_.recording.metering.MeteringComputer
import net.allavan.app.native_.recording.orchestrator.RecordingOrchestrator
import net.allavan.app.native_.recording.orchestrator.SegmentClosedInfo
import net.allavan.app.native_.recording.persistence.PathIsolation
import net.allavan.app.native_.recording.persistence.SegmentManifest
import net.allavan.app.native_.recording.pipeline.SegmentRolloverPolicy
import net.allavan.app.native_.recording.pipeline.SilenceDetector
import net.allavan.app.native_.recording.presentation.ListeningPresentationSnapshot
import net.allavan.app.native_.recording.reliability.BackoffPolicy
import net.allavan.app.native_.recording.reliability.CaptureSilenceMonitor
import net.allavan.app.native_.recording.reliability.InterruptionRecoveryLoop
import net.allavan.app.native_.recording.reliability.LiveAudioFocusController
import net.allavan.app.native_.recording.reliability.LiveAudioRouteController
import net.allavan.app.native_.recording.reliability.LiveCallStateProbe
import net.allavan.app.native_.recording.reliability.LiveCaptureConfigSource
import net.allavan.app.native_.recording.reliability.LiveMicAvailabilityProbe
import net.allavan.app.native_.recording.reliability.OrphanScanner
import net.allavan.app.native_.recording.reliability.RecordingHeartbeat
import net.allavan.app.native_.recording.reliability.ResourceMonitor
import net.allavan.app.native_.recording.reliability.ResourceSignal
import net.allavan.app.native_.recording.reliability.RouteEnforcer
import net.allavan.app.native_.recording.reliability.SessionInterruptionHandler
import net.allavan.app.native_.recording.reliability.Watchdog
import net.allavan.app.native_.recording.reliability.toEnqueueRequest
import net.allavan.app.native_.recording.retention.LiveDiskSpaceProvider
import net.allavan.app.native_.recording.retention.OkHttpRetentionHttpGet
import net.allavan.app.native_.recording.retention.RecordingRetentionCoordinator
import net.allavan.app.native_.recording.retention.RecordingRetentionStore
import net.allavan.app.native_.recording.retention.RetentionMode
import net.allavan.app.native_.recording.retention.SegmentRetentionScanner
import net.allavan.app.native_.sweeper.CleanupHandler
import net.allavan.app.native_.sweeper.DiskWatermarkConfig
import net.allavan.app.native_.sweeper.DiskWatermarkProbe
import net.allavan.app.native_.sweeper.SweepContext
import net.allavan.app.native_.sweeper.Sweeper
import net.allavan.app.native_.sweeper.handlers.LogRetentionCleanupHandler
import net.allavan.app.native_.sweeper.handlers.RecordingSegmentCleanupHandler
import net.allavan.app.native_.sweeper.handlers.UploadQueueArtifactsCleanupHandler
import net.allavan.app.native_.upload.LiveMultipartBuilderFacade
import net.allavan.app.native_.upload.LiveUploadHttpClient
import net.allavan.app.native_.upload.NetworkMonitor
import net.allavan.app.native_.upload.RetryPolicy
import net.allavan.app.native_.upload.UploadExecutor
import net.allavan.app.native_.upload.UploadLedgerQueryImpl
import net.allavan.app.native_.upload.UploadQueue
import net.allavan.app.native_.upload.UploadSource
import net.allavan.app.native_.upload.UploadWorkerDependencies
import net.allavan.app.wear.logging.WearLogging
import net.allavan.app.wear.session.WatchSessionMachineHolder
import net.allavan.app.wear.upload.WNetworkClassifier
import net.allavan.app.wear.upload.WUploadDecision
import net.allavan.app.wear.upload.WUploadPreferences
import net.allavan.app.wear.upload.WUploadTriggerPolicy
import net.allavan.app.wear.upload.WearUploadAuthProvider
import net.allavan.app.wear.upload.WearUploadEventEmitter
import okhttp3.OkHttpClient

/**
 * Wear 录音引擎生命周期 singleton。
 */
object WearRecordingLayer {
    /**
     * 1,800,000 ms is 30 minutes. The soft threshold below, 1,560,000 ms, is 26 minutes, four
     * minutes before the hard one.
     */
    const val DEFAULT_ROLLOVER_HARD_MS: Long = 1_800_000L
    const val DEFAULT_ROLLOVER_SOFT_MS: Long = 1_560_000L

    // 测试可覆盖分段滚动阈值；为 null 时用默认值。
    @Volatile internal var rolloverSoftMsOverride: Long? = null
    /**
     * Both overrides are read only inside doBootstrap when the SegmentRolloverPolicy is built.
     * Changing them after bootstrap has no effect until resetForTest runs and bootstrap runs
     * again.
     */
    @Volatile internal var rolloverHardMsOverride: Long? = null

    // 单例引用：bootstrap 完成后非空，未初始化时访问抛 IllegalStateException。
    @Volatile private var orchestratorRef: RecordingOrchestrator? = null
    /**
     * orchestratorRef is assigned as the last step of doBootstrap, so this getter succeeds only
     * after every earlier wiring step has completed. Before that, error() throws
     * IllegalStateException.
     */
    val orchestrator: RecordingOrchestrator
        get() = orchestratorRef
            ?: error("WearRecordingLayer.bootstrap() 尚未调用")

    /**
     * Written by the orchestrator's publishSnapshot callback, by the initial seed in doBootstrap
     * and by the test hook, and set back to null on rollback or reset. As a StateFlow it keeps
     * only the latest value and skips a value equal to the current one.
     */
    private val _snapshots = MutableStateFlow<ListeningPresentationSnapshot?>(null)
    /** orchestrator onUpdate 推送的 snapshot。未 bootstrap 时为 null。 */
    val snapshots: StateFlow<ListeningPresentationSnapshot?> = _snapshots.asStateFlow()

    /**
     * Published partway through doBootstrap, so the getter below can succeed even though
     * orchestrator still throws.
     */
    @Volatile private var uploadEventsRef: WearUploadEventEmitter? = null
    val uploadEvents: WearUploadEventEmitter
        get() = uploadEventsRef
            ?: error("WearRecordingLayer.bootstrap() 尚未调用")

    /**
     * Internal and mutable so tests can inject an executor. The network callback and
     * enqueueSegmentUpload both go through this reference.
     */
    @Volatile internal var uploadExecutorRef: UploadExecutor? = null
    val uploadExecutor: UploadExecutor
        get() = uploadExecutorRef
            ?: error("WearRecordingLayer.bootstrap() 尚未调用")

    /**
     * Filled lazily by obtainSweeper, which can run before or during bootstrap, so the getter
     * below depends on that call and not on bootstrap finishing.
     */
    @Volatile private var sweeperRef: Sweeper? = null
    val sweeper: Sweeper
        get() = sweeperRef
            ?: error("WearRecordingLayer.bootstrap() 尚未调用")

    /**
     * The public getter throws until bootstrap publishes the provider. sweepContextFor reads the
     * same reference but falls back to an empty context instead of throwing.
     */
    @Volatile private var sweepContextProviderRef: (() -> SweepContext)? = null
    val sweepContextProvider: () -> SweepContext
        get() = sweepContextProviderRef
            ?: error("WearRecordingLayer.bootstrap() 尚未调用")

    @Volatile private var captureSilenceMonitorRef: CaptureSilenceMonitor? = null
    /**
     * Returns null before bootstrap instead of throwing, unlike the public getters.
     */
    internal val captureSilenceMonitorForTest: CaptureSilenceMonitor?
        get() = captureSilenceMonitorRef

    @Volatile private var localRecordingScannerRef: LocalRecordingScanner? = null
    /**
     * Assigned near the end of doBootstrap, after the upload queue and retention coordinator
     * exist.
     */
    val localRecordingScanner: LocalRecordingScanner
        get() = localRecordingScannerRef
            ?: error("WearRecordingLayer.bootstrap() 尚未调用")

    /**
     * bootstrap 后非空：唯一 PathIsolation 实例。
     */
    @Volatile private var pathIsolationRef: PathIsolation? = null
    /**
     * Published at the start of doBootstrap, before most other parts are built, so this getter can
     * succeed while bootstrap is still running.
     */
    val pathIsolation: PathIsolation
        get() = pathIsolationRef
            ?: error("WearRecordingLayer.bootstrap() 尚未调用")

    /**
     * Null until doBootstrap installs the forwarding lambda. ResourceMonitor calls it through
     * ?.invoke, so signals emitted while it is null are dropped without error.
     */
    @Volatile private var pendingResourceSignalHandler: ((ResourceSignal) -> Unit)? = null

    /**
     * Every closure that triggers retention reads this with ?.let. Until it is assigned late in
     * doBootstrap, idle, network and upload-verified triggers do nothing, and the pipeline's grant
     * revision falls back to 0.
     */
    @Volatile private var retentionCoordinatorRef: RecordingRetentionCoordinator? = null

    /**
     * Read by the sweeper's purge-intent closure on each sweep. While this is null, that closure
     * yields an empty set.
     */
    @Volatile private var retentionStoreRef: RecordingRetentionStore? = null

    /** 幂等 bootstrap；失败时回滚已完成的部分并重新抛出。 */
    fun bootstrap(context: Context) {
        // Unlocked fast path on the volatile flag. The second check inside the lock stops two
        // racing callers from both running doBootstrap. Catching Throwable means Errors also roll
        // back. booted stays false, so a later call can retry, and the original failure is
        // rethrown to the caller.
        if (booted) return
        synchronized(this) {
            if (booted) return
            val rollback = mutableListOf<() -> Unit>()
            try {
                doBootstrap(context.applicationContext, rollback)
                booted = true
            } catch (t: Throwable) {
                rollbackPartialBootstrap(rollback)
                throw t
            }
        }
    }

    /**
     * runBootstrapRollback executes the undo actions doBootstrap registered: cancelling the scope,
     * clearing the service delegate, and stopping the resource and network monitors. The
     * assignments below then make the matching getters throw again and empty the snapshot flow.
     */
    private fun rollbackPartialBootstrap(rollback: List<() -> Unit>) {
        runBootstrapRollback(rollback)
        uploadEventsRef = null
        uploadExecutorRef = null
        sweepContextProviderRef = null
        localRecordingScannerRef = null
        pathIsolationRef = null
        captureSilenceMonitorRef = null
        pendingResourceSignalHandler = null
        WearRecordingService.setDelegate(null)
        _snapshots.value = null
        log.warn("wear.recording_layer_bootstrap_rolled_back")
    }

    /**
     * Logging is installed first so every later step can log. Any exception escaping this method
     * reaches the rollback in bootstrap. Only steps added to the rollback list are undone, so a
     * new resource that needs stopping must register its own action.
     */
    private fun doBootstrap(applicationContext: Context, rollback: MutableList<() -> Unit>) {
        WearLogging.install(applicationContext)
        log.info("wear.recording_layer_bootstrap")

        val authManager: AuthManager = WatchSessionMachineHolder.authManager(applicationContext)
        // One client serves both the upload HTTP client and the retention policy fetch.
        val httpClient = OkHttpClient()

        // Published immediately so the getter works for code that runs while bootstrap is still in
        // progress.
        val pathIsolation = PathIsolation(applicationContext.filesDir).also { pathIsolationRef = it }

        val capture = LiveAudioCapture()
        val recordingSettings = AudioSettings()
        val rolloverPolicy = SegmentRolloverPolicy(
            softMs = rolloverSoftMsOverride
                ?: DEFAULT_ROLLOVER_SOFT_MS,
            hardMs = rolloverHardMsOverride
                ?: DEFAULT_ROLLOVER_HARD_MS,
        )
        // At 16,000 samples per second, the 800 ms window covers 12,800 samples compared against
        // the -40 dBFS threshold.
        val silenceDetector = SilenceDetector(
            thresholdDbfs = -40.0,
            windowMs = 800L,
            sampleRate = 16_000,
        )
        val controllerDelegate = WearRecordingServiceController(applicationContext)
        // Every asynchronous task here runs in this scope: monitors, heartbeat, watchdog, signal
        // forwarding and retention. SupervisorJob keeps one failed child from cancelling its
        // siblings. The rollback cancels the whole scope.
        val deadManScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        rollback.add { deadManScope.cancel("WearRecordingLayer bootstrap 失败回滚") }
        val meteringComputer = MeteringComputer()

        // ResourceMonitor 周期采样磁盘；信号经 pendingResourceSignalHandler 转交 orchestrator。
        val diskProvider = LiveDiskSpaceProvider(applicationContext.filesDir)
        val diskWatermarkConfig = loadDiskWatermarkConfig(applicationContext)
        // Free space is read from StatFs on each probe. Any exception, such as a missing path,
        // gives null instead of propagating.
        val diskWatermarkProbe = DiskWatermarkProbe(
            config = diskWatermarkConfig,
            freeBytesProvider = {
                try {
                    StatFs(applicationContext.filesDir.path).availableBytes
                } catch (e: Exception) {
                    null
                }
            },
        )
        // emitSignal goes through pendingResourceSignalHandler so the monitor can be built before
        // the orchestrator it ultimately feeds.
        val resourceMonitor = ResourceMonitor(
            diskProvider = diskProvider,
            context = applicationContext,
            emitSignal = { signal -> pendingResourceSignalHandler?.invoke(signal) },
            scope = deadManScope,
        )

        val audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val routeController = LiveAudioRouteController(audioManager)
        val configSource = LiveCaptureConfigSource(audioManager)

        // 子系统与 orchestrator 在下方构建，先声明为 lateinit 供闭包引用。
        lateinit var routeEnforcer: RouteEnforcer
        lateinit var sessionInterruptionHandler: SessionInterruptionHandler
        lateinit var watchdog: Watchdog
        lateinit var captureSilenceMonitor: CaptureSilenceMonitor
        lateinit var orchestrator: RecordingOrchestrator
        // Each lambda reads its lateinit local only when invoked. A gate call that starts the
        // watchdog, interruption handler, route enforcer or silence monitor before the assignments
        // further down would throw UninitializedPropertyAccessException. lockBodyMic reads the
        // current input route at call time.
        val recordingSubsystems = WearRecordingSubsystems(
            startWatchdog = { watchdog.start() },
            stopWatchdog = { watchdog.stop() },
            startInterruptionHandler = { sessionInterruptionHandler.start() },
            stopInterruptionHandler = { sessionInterruptionHandler.stop() },
            startRouteEnforcer = { routeEnforcer.start() },
            stopRouteEnforcer = { routeEnforcer.stop() },
            lockBodyMic = { enforceWearBodyMicLock(routeEnforcer, routeController.currentInputRoute()?.portType) },
            startCaptureSilenceMonitor = { onSilenced ->
                captureSilenceMonitor.start(onSilenced)
            },
            stopCaptureSilenceMonitor = { captureSilenceMonitor.stop() },
        )
        // Built before the orchestrator, which it resolves only when it runs.
        val silencedInterruptionHandler = SilencedInterruptionHandler { orchestrator }
        // Launching in the scope lets the snapshot gate return at once instead of waiting for the
        // silence handling to finish.
        val onSilencedDuringRecording: () -> Unit = {
            deadManScope.launch {
                silencedInterruptionHandler()
            }
        }
        val deadManNotifier = WearDeadManSwitchNotifier(applicationContext)
        val heartbeat = RecordingHeartbeat(deadManNotifier, scope = deadManScope)
        // The session is extracted on each call, so identities reflect the current sign-in rather
        // than the one present at bootstrap.
        val authSessionProvider: () -> AuthSession? = { authManager.extract() }
        // Yields a pair destructured as tenant and vault, for example by the launch scan that
        // queues pending uploads.
        val uploadIdentityProvider = {
            wearUploadIdentityOf(authSessionProvider())
        }
        val backoffPolicy = BackoffPolicy()
        val interruptionNotifier = WearInterruptionNotifier(applicationContext)
        // 每笔新 snapshot 同步驱动子系统启停；空闲时触发一次 retention。
        val onGateSnapshot: (ListeningPresentationSnapshot) -> Unit = { snapshot ->
            wearRecordingSubsystemGate(
                snapshot = snapshot,
                subsystems = recordingSubsystems,
                onRetentionHostReady = {
                    retentionCoordinatorRef?.let { coord ->
                        launchRetentionTask(deadManScope, "idle") { SubsystemGateMaintenance(coord)() }
                    }
                },
                onSilenceClosureRequired = onSilencedDuringRecording,
            )
        }
        // Every snapshot the orchestrator publishes first goes through onGateSnapshot, which
        // starts or stops the subsystems and may launch an idle retention task. The pipeline's
        // session-context closure reads auth, the device timezone, the orchestrator's context and
        // the retention grant revision afresh on each call. Using the lateinit orchestrator there
        // is valid because the closure runs only after the constructor returns.
        orchestrator = RecordingOrchestrator(
            manifestFactory = { rid -> SegmentManifest(pathIsolation.manifestPath(rid)) },
            pipelineFactory = { rid, manifest, emit ->
                buildWearRecordingPipeline(
                    capture = capture,
                    pathIsolation = pathIsolation,
                    manifest = manifest,
                    settings = recordingSettings,
                    recordingId = rid,
                    onPipelineEvent = emit,
                    currentPipelineSessionContext = {
                        val session = authManager.extract()
                        buildWearPipelineSessionContext(
                            session = session,
                            deviceTimezone = TimeZone.getDefault().id,
                            orchestratorContext = orchestrator.currentPipelineSessionContext(),
                            retentionGrantRevision = retentionCoordinatorRef?.currentGrantRevision() ?: 0L,
                        )
                    },
                )
            },
            serviceController = controllerDelegate,
            silenceDetector = silenceDetector,
            rolloverPolicy = rolloverPolicy,
            clock = Instant::now,
            recordingIdFactory = { UUID.randomUUID().toString() },
            enqueueUpload = { info -> enqueueSegmentUpload(info, authSessionProvider) },
            emit = { ev ->
                log.debug(
                    "wear.orchestrator_event",
                    mapOf("event" to ev::class.simpleName),
                )
            },
            scope = deadManScope,
            backoffPolicy = backoffPolicy,
            reactivate = { sessionInterruptionHandler.requestFocus() },
            routeController = routeController,
            heartbeat = heartbeat,
            interruptionNotifier = interruptionNotifier,
            recoveryLoopFactory = { onRecovered, onUnresolved, lastAudioAtMs ->
                InterruptionRecoveryLoop(
                    recoveryHook = { sessionInterruptionHandler.requestFocus() },
                    callStateProbe = LiveCallStateProbe(audioManager),
                    micAvailability = LiveMicAvailabilityProbe(configSource),
                    onRecovered = onRecovered,
                    onUnresolved = onUnresolved,
                    lastAudioObservedAtMs = lastAudioAtMs,
                    scope = deadManScope,
                    elapsedRealtimeProvider = { SystemClock.elapsedRealtime() },
                )
            },
            meteringComputer = meteringComputer,
            meteringEmit = { },
            publishSnapshot = { snap ->
                // 子系统门禁失败只记日志，不阻断 snapshot 发布。
                runCatching {
                    // runCatching catches any Throwable from the gate, so a failing subsystem
                    // start is logged with the snapshot phase, and the snapshot is still published
                    // on the next step.
                    onGateSnapshot(snap)
                }.onFailure { t ->
                    log.warn(
                        "wear.p2_subsystems_gate_failed",
                        mapOf(
                            "phase" to snap.phase.wire,
                            "error" to (t.message ?: t::class.simpleName ?: "unknown"),
                        ),
                    )
                }
                _snapshots.value = snap
            },
            diskWatermarkProbe = diskWatermarkProbe,
            currentIdentityProvider = uploadIdentityProvider,
            microphonePermissionGranted = {
                ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
            },
        )
        // Seeds the flow so collectors see the orchestrator's initial state before its first
        // update; until this line the value is null.
        _snapshots.value = orchestrator.currentSnapshot()
        // 附带剩余空间（MB，读取失败为 -1）异步转交 orchestrator。
        pendingResourceSignalHandler = { signal ->
            val remainingMb = runCatching {
                (diskProvider.freeBytes() / (1024 * 1024)).toInt()
            }.getOrDefault(-1)
            deadManScope.launch {
                // remainingMb is computed synchronously when the signal arrives, before the
                // launch. For example, 52,428,800 free bytes / 1,048,576 gives 50. If freeBytes
                // throws, -1 is sent.
                forwardResourceSignal(orchestrator, signal, remainingMb)
            }
        }
        // 路由变化上报 orchestrator，并按新路由重新锁定机身麦克风。
        routeEnforcer = RouteEnforcer(routeController) { route, defaultOutputChanged ->
            orchestrator.handleRouteChanged(route, defaultOutputChanged)
            // The callback re-locks the body mic using the new route's "portType" entry; a missing
            // or non-String value becomes null. It refers to routeEnforcer, which this statement
            // assigns, and that is valid because the callback fires only after construction.
            enforceWearBodyMicLock(routeEnforcer, route["portType"] as? String)
        }
        // Focus loss and regain go to the orchestrator. The orchestrator's reactivate and
        // recovery-loop hooks call requestFocus on this same handler.
        sessionInterruptionHandler = SessionInterruptionHandler(
            focusController = LiveAudioFocusController(audioManager),
            onBegan = { reason -> orchestrator.handleAudioFocusLost(reason) },
            onEnded = { orchestrator.handleAudioFocusRegained() },
        )
        // The current audio session id is read from capture each time the monitor needs it, so it
        // follows capture restarts.
        captureSilenceMonitor = CaptureSilenceMonitor(
            source = configSource,
            currentSessionId = { capture.currentAudioSessionId() },
            scope = deadManScope,
        )
        // Exposed only through captureSilenceMonitorForTest.
        captureSilenceMonitorRef = captureSilenceMonitor
        // Anomalies are forwarded in a new coroutine, so the watchdog's own loop is not blocked by
        // orchestrator handling.
        watchdog = Watchdog(
            probe = CaptureWatchdogProbe(audioCapture = capture, meteringComputer = meteringComputer),
            scope = deadManScope,
            onAnomaly = {
                deadManScope.launch { forwardWatchdogAnomaly(orchestrator) }
            },
        )
        // Installed after the orchestrator exists, so every PCM buffer has a receiver. count is
        // passed along with the buffer to orchestrator.onPcm.
        capture.setPcmListener { buffer, count ->
            orchestrator.onPcm(buffer, count)
        }
        val serviceDelegate = WearRecordingServiceDelegate(
            scope = deadManScope,
            orchestrator = orchestrator,
        )
        // The rollback entry registered next clears this delegate again if a later step fails.
        WearRecordingService.setDelegate(serviceDelegate)
        rollback.add { WearRecordingService.setDelegate(null) }
        // Started only after pendingResourceSignalHandler is installed, so its signals reach the
        // orchestrator.
        resourceMonitor.start()
        rollback.add { resourceMonitor.stop() }

        // One queue, backed by upload/upload_queue.json under filesDir, is shared by the ledger,
        // executor, worker dependencies, retention coordinator and local recording scanner.
        val uploadQueue = UploadQueue(uploadQueueFileOf(applicationContext))
        val retryPolicy = RetryPolicy()
        val uploadLedger = UploadLedgerQueryImpl(uploadQueue)
        val events = WearUploadEventEmitter()
        uploadEventsRef = events
        val connectivity = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
        // On regained connectivity the executor resumes pending uploads and retention is
        // re-evaluated. Both go through nullable references, so a callback arriving before they
        // are assigned does nothing.
        val monitor = NetworkMonitor(
            connectivityManager = connectivity,
            onAvailabilityChanged = { available ->
                // 网络恢复：立即补传，并触发一次 retention 重评。
                if (available) {
                    uploadExecutorRef?.onNetworkAvailable()
                    retentionCoordinatorRef?.let { coord ->
                        launchRetentionTask(deadManScope, "network_available") { NetworkMonitorMaintenance(coord)() }
                    }
                }
            },
        )
        val uploadUserPreferences = WUploadPreferences(applicationContext)
        val uploadNetworkClassifier = WNetworkClassifier(applicationContext)

        // A fresh decision is computed on each call from the low-data preference and whether only
        // cellular is available. The third argument is fixed to false here.
        fun currentUploadDecision(): WUploadDecision =
            WUploadTriggerPolicy.decide(
                uploadUserPreferences.lowDataModeEnabled,
                uploadNetworkClassifier.isCellularOnly(),
                false,
            )

        // Upload workers proceed only when the decision is exactly Proceed.
        UploadWorkerDependencies.uploadGate = {
            currentUploadDecision() == WUploadDecision.Proceed
        }
        val workScheduler = net.allavan.app.native_.upload.LiveWorkScheduler(
            context = applicationContext,
            userPreferences = uploadUserPreferences,
            networkClassifier = uploadNetworkClassifier,
        )
        // After an upload is verified, the retention coordinator is told about that file path in a
        // separate coroutine.
        val uploadExecutor = UploadExecutor(
            queue = uploadQueue,
            network = monitor,
            scheduler = workScheduler,
            retryPolicy = retryPolicy,
            emitter = events,
            currentIdentityProvider = uploadIdentityProvider,
            uploadVerifiedListener = { filePath ->
                retentionCoordinatorRef?.let { coord ->
                    launchRetentionTask(deadManScope, "upload_verified") { coord.onUploadVerified(filePath) }
                }
            },
        )
        uploadExecutorRef = uploadExecutor
        val orphanScanner = OrphanScanner(
            pathIsolation = pathIsolation,
            ledgerQuery = uploadLedger,
        )
        val retentionScanner = SegmentRetentionScanner(
            pathIsolation = pathIsolation,
            ledgerQuery = uploadLedger,
            diskProvider = diskProvider,
        )
        // Read before the launch scan below so queued requests carry the real version rather than
        // "unknown".
        cachedAppVersion = readAppVersion(applicationContext)

        // Worker 通过 UploadWorkerDependencies 零参读取这些 singleton。
        UploadWorkerDependencies.executor = uploadExecutor
        UploadWorkerDependencies.authProvider = WearUploadAuthProvider(authManager)
        UploadWorkerDependencies.httpClient = LiveUploadHttpClient(httpClient)
        UploadWorkerDependencies.multipartBuilder = LiveMultipartBuilderFacade()
        UploadWorkerDependencies.retryPolicy = retryPolicy
        UploadWorkerDependencies.retentionScanner = retentionScanner
        refreshUploadBaseUrl(authManager.extract())
        // When refreshUploadBaseUrl leaves the slot unset, it becomes an empty string so workers
        // always read a non-null value.
        if (UploadWorkerDependencies.baseUrl == null) {
            UploadWorkerDependencies.baseUrl = ""
        }
        UploadWorkerDependencies.queue = uploadQueue
        UploadWorkerDependencies.currentIdentityProvider = uploadIdentityProvider

        // The executor is bootstrapped before the network monitor starts, so an availability
        // callback finds it ready. Only the monitor's stop is registered for rollback.
        uploadExecutor.bootstrap()
        monitor.start()
        rollback.add { monitor.stop() }
        // 启动扫描：找出孤儿文件与重启前已录完但未入队的分段，后者补入上传队列。
        var scanResult = orphanScanner.scanOnLaunch(null)
        // Each affected recording is marked stopped once, even when several orphan segments share
        // its id. The rescan that follows picks up the newly closed segments as pending uploads.
        if (scanResult.orphans.isNotEmpty()) {
            log.info(
                "wear.orphan_scan_found_orphans",
                mapOf("count" to scanResult.orphans.size),
            )
            // A recording cut off by a killed process is closed as stopped, so its segments are
            // queued below like those of any stopped recording.
            scanResult.orphans.map { it.recordingId }.distinct().forEach(orchestrator::markStopped)
            scanResult = orphanScanner.scanOnLaunch(null)
        }
        if (scanResult.pendingUploads.isNotEmpty()) {
            log.info(
                "wear.orphan_scan_found_pending_uploads",
                mapOf("count" to scanResult.pendingUploads.size),
            )
            // The identity is read once for the whole batch rather than for each file.
            val (tenantId, vaultId) = uploadIdentityProvider()
            var enqueuedCount = 0
            for (orphan in scanResult.pendingUploads) {
                try {
                    // A null request is skipped through continue and not counted. For example,
                    // with 5 pending files, one giving null and one throwing, the final log shows
                    // count 3 and total 5.
                    val request = orphan.toEnqueueRequest(
                        pathIsolation = pathIsolation,
                        appVersion = cachedAppVersion,
                        currentTenantId = tenantId,
                        currentVaultId = vaultId,
                        uploadSource = UploadSource.ANDROID_WATCH,
                    ) ?: continue
                    uploadExecutor.enqueue(request)
                    enqueuedCount += 1
                } catch (e: Exception) {
                    log.warn(
                        "wear.orphan_scan_enqueue_failed",
                        mapOf(
                            "filename" to orphan.filename,
                            "error" to e.message.orEmpty(),
                        ),
                    )
                }
            }
            log.info(
                "wear.orphan_scan_pending_uploads_enqueued",
                mapOf("count" to enqueuedCount,
                    "total" to scanResult.pendingUploads.size),
            )
        }

        // A full retention scan runs synchronously here on the bootstrap thread.
        retentionScanner.scan(RetentionMode.Full)

        // sweep 时跳过 orchestrator 当前活跃的分段。
        val sweepContextProvider: () -> SweepContext = {
            val paths = orchestrator.currentActiveSegmentPaths()
            SweepContext(activeSegmentPaths = paths, snapshotTakenAtMs = System.currentTimeMillis())
        }
        // Publishing this lets sweepContextFor return real active paths instead of its empty
        // fallback.
        sweepContextProviderRef = sweepContextProvider
        // This call may return a Sweeper that was created earlier. The lock it takes is the same
        // one bootstrap holds, and JVM monitors are reentrant, so the nested call does not
        // deadlock.
        val sweeper = obtainSweeper(applicationContext)

        val retentionStorePath = File(applicationContext.filesDir, "recording_retention/retention_store.json")
        val retentionStore = RecordingRetentionStore(retentionStorePath)
        // Published so the sweeper's purge-intent closure starts returning this store's paths.
        retentionStoreRef = retentionStore
        // The vault base URL and access token are read at fetch time, not captured at bootstrap.
        val wearPolicySource = buildWearRetentionPolicySource(
            vaultBaseUrlProvider = { authManager.extract()?.baseUrl },
            accessTokenProvider = { authManager.validAccessToken() },
            httpGet = OkHttpRetentionHttpGet(httpClient),
        )
        val activeSegmentPathsProvider: () -> Set<String> = { orchestrator.currentActiveSegmentPaths() }
        // Arguments are positional: store, policy source, recordings root, sweeper, sweep context,
        // purge function, queue entries, active paths, scope builder, and a null final argument.
        val retentionCoordinator = RecordingRetentionCoordinator(
            retentionStore,
            wearPolicySource,
            pathIsolation.recordingsRoot,
            sweeper,
            sweepContextProvider,
            RetentionPurgeFunction(uploadExecutor)::invoke,
            { uploadQueue.entries() },
            activeSegmentPathsProvider,
            { buildWearRetentionScope(authManager.extract()) },
            null,
        )
        // From here on, the idle gate, network-available and upload-verified triggers actually
        // launch retention tasks.
        retentionCoordinatorRef = retentionCoordinator
        // Runs asynchronously; bootstrap returns before this first maintenance run completes.
        deadManScope.launch {
            retentionCoordinator.onMaintenanceTrigger()
        }

        // Uses the same active-path and queue-entry providers as retention, so both agree on what
        // is live or queued.
        localRecordingScannerRef = LocalRecordingScanner(
            recordingsRoot = pathIsolation.recordingsRoot,
            activeSegmentPathsProvider = activeSegmentPathsProvider,
            queueEntriesProvider = uploadQueue::entries,
        )

        // Assigned last so the public orchestrator getter never exposes a half-wired engine.
        // booted is set by bootstrap only after this method returns.
        orchestratorRef = orchestrator
        log.info("wear.recording_layer_ready")
    }

    /**
     * Written only under the lock and read without it on the fast path in bootstrap, so it must
     * stay volatile.
     */
    @Volatile
    internal var booted: Boolean = false
    internal val isBootstrapped: Boolean get() = booted

    /**
     * 清除 bootstrap 实例与全部单例引用，供单测重置状态。
     */
    internal fun resetForTest() {
        // Clears the flag and references so the next bootstrap rebuilds everything. Because
        // sweeperRef is cleared too, obtainSweeper then creates a fresh Sweeper.
        synchronized(this) {
            booted = false
            orchestratorRef = null
            uploadEventsRef = null
            uploadExecutorRef = null
            sweeperRef = null
            sweepContextProviderRef = null
            localRecordingScannerRef = null
            pathIsolationRef = null
            captureSilenceMonitorRef = null
            pendingResourceSignalHandler = null
            retentionCoordinatorRef = null
            retentionStoreRef = null
            _snapshots.value = null
        }
    }

    /**
     * 测试 hook：直接推送一个 snapshot。
     */
    fun publishSnapshotForTest(snapshot: ListeningPresentationSnapshot) {
        // Goes straight to the flow, bypassing both the orchestrator and the subsystem gate.
        _snapshots.value = snapshot
    }

    /**
     * 上传队列文件路径。
     */
    internal fun uploadQueueFileOf(context: Context): File =
        File(context.filesDir, "upload/upload_queue.json")

    /**
     * 懒建 Sweeper（双重检查加锁）。
     */
    internal fun obtainSweeper(context: Context): Sweeper {
        // The check happens once without the lock and again inside it, so concurrent callers share
        // a single instance.
        sweeperRef?.let { return it }
        synchronized(this) {
            sweeperRef?.let { return it }
            val logDir = WearLogging.logDir(context)
            // Builds its own PathIsolation from filesDir instead of reading pathIsolationRef, so
            // it works even before bootstrap.
            val recordingsRoot = PathIsolation(context.filesDir).recordingsRoot
            // 每次 sweep 时实时读取 retention store 的 purge 意图路径。
            val finalManifestPaths: () -> Set<String> = {
                retentionStoreRef?.purgeIntentPaths() ?: emptySet()
            }
            // The upload queue path comes from uploadQueueFileOf, so this handler targets the same
            // file the queue uses.
            val uploadQueueFile = uploadQueueFileOf(context)
            val handlers: List<CleanupHandler> = listOf(
                LogRetentionCleanupHandler(logDir),
                RecordingSegmentCleanupHandler(recordingsRoot, finalManifestPaths),
                UploadQueueArtifactsCleanupHandler(uploadQueueFile),
            )
            return Sweeper(handlers = handlers).also { sweeperRef = it }
        }
    }

    class IncompleteWipeException(message: String) : IllegalStateException(message)

    data class WipeSummary(
        val deleted: Int,
        val skippedActive: Int,
        val failed: Int,
        val notFound: Int,
    ) {
        /**
         * Only skipped active segments or failed deletions make a wipe incomplete, not missing
         * files. For example, deleted 10, skippedActive 0, failed 0, notFound 3 gives false.
         */
        val incomplete: Boolean get() = skippedActive > 0 || failed > 0
    }

    /**
     * 取当前 sweep 上下文；provider 缺失或抛异常时返回无活跃分段的上下文。
     */
    internal fun sweepContextFor(context: Context): SweepContext {
        // The provider is copied to a local so a concurrent reset cannot null it between the check
        // and the call. runCatching also swallows a throwing provider, and the empty-path fallback
        // is used.
        val provider = sweepContextProviderRef
        if (provider != null) {
            runCatching { provider() }.getOrNull()?.let { return it }
        }
        return SweepContext(
            activeSegmentPaths = emptySet(),
            snapshotTakenAtMs = System.currentTimeMillis(),
        )
    }

    /**
     * 在 IO 线程清空本地录音，返回删除统计。
     */
    suspend fun wipeAllLocalRecordings(context: Context): WipeSummary =
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher so blocking file deletion stays off the caller's thread.
            wipeLocalRecordingsBlock(context)
        }

    /** 规范路径；取不到时退回绝对路径。 */
    internal fun canonicalOrAbsolute(file: File): String =
        try {
            // The canonical path resolves symlinks and ".." segments but can throw IOException.
            // The absolute path used instead keeps them unresolved.
            file.canonicalPath
        } catch (e: IOException) {
            file.absolutePath
        }

    /**
     * 从 manifest meta-data 读取磁盘水位配置；缺失、非法或读取异常时回退生产默认值。
     */
    private fun loadDiskWatermarkConfig(context: Context): DiskWatermarkConfig {
        // A missing key, or a value that is not an Int, reads as -1 from getInt. Baseline and
        // per-minute values must be above 0, while a TTL of 0 is accepted. For example, 200, 960
        // and 0 pass, but a per-minute value of 0 falls back. Any exception, such as a missing
        // package, also gives the production fallback.
        return try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA,
            )
            val meta = appInfo.metaData
            if (meta == null) {
                log.warn("wear.disk_watermark_config_metadata_missing_fallback")
                return DiskWatermarkConfig.productionFallback
            }
            val baseline = meta.getInt(DiskWatermarkConfig.BASELINE_MB_META_KEY, -1)
            val perMin = meta.getInt(DiskWatermarkConfig.REC_SPACE_PER_MIN_KB_META_KEY, -1)
            val ttl = meta.getInt(DiskWatermarkConfig.RETAINED_TTL_DAYS_META_KEY, -1)
            if (baseline <= 0 || perMin <= 0 || ttl < 0) {
                log.warn(
                    "wear.disk_watermark_config_invalid_values_fallback",
                    mapOf(
                        "baselineMB" to baseline,
                        "recSpacePerMinKB" to perMin,
                        "retainedTtlDays" to ttl,
                    ),
                )
                return DiskWatermarkConfig.productionFallback
            }
            DiskWatermarkConfig(
                baselineMB = baseline.toLong(),
                recSpacePerMinKB = perMin.toLong(),
                retainedTtlDays = ttl.toLong(),
            )
        } catch (e: Exception) {
            log.warn(
                "wear.disk_watermark_config_read_exception_fallback",
                mapOf("error" to (e.message ?: e::class.simpleName ?: "unknown")),
            )
            DiskWatermarkConfig.productionFallback
        }
    }

    /**
     * 分段关闭后按当前会话身份构造上传请求并入队；
     * 缺少身份导致无法构造请求时记日志跳过，入队异常同样只记日志。
     */
    private fun enqueueSegmentUpload(
        info: SegmentClosedInfo,
        sessionProvider: () -> AuthSession?,
    ) {
        // The session is read once, so the identity and the base URL refresh come from the same
        // snapshot.
        val authSession = sessionProvider()
        val (tenantId, vaultId) = wearUploadIdentityOf(authSession)
        refreshUploadBaseUrl(authSession)
        val enqueueRequest = buildWearEnqueueRequest(
            info = info,
            tenantId = tenantId,
            vaultId = vaultId,
            appVersion = cachedAppVersion,
        )
        // A null request means no upload is attempted for this segment. Only presence flags for
        // the tenant and vault are logged, not their values.
        if (enqueueRequest == null) {
            log.warn(
                "wear.upload_dispatch_skipped",
                mapOf(
                    "recordingId" to info.recordingId,
                    "segmentId" to info.segmentId,
                    "hasTenant" to (!tenantId.isNullOrBlank()),
                    "hasVault" to (!vaultId.isNullOrBlank()),
                ),
            )
            return
        }
        try {
            // The uploadExecutor getter throws IllegalStateException when no executor is set. That
            // is an Exception, so it is logged below like any other enqueue failure.
            val uploadId = uploadExecutor.enqueue(enqueueRequest)
            log.info(
                "wear.upload_dispatch_enqueued",
                mapOf("recordingId" to info.recordingId, "segmentId" to info.segmentId,
                    "uploadId" to uploadId),
            )
        } catch (e: Exception) {
            log.warn(
                "wear.upload_dispatch_enqueue_failed",
                mapOf("recordingId" to info.recordingId, "segmentId" to info.segmentId,
                    "error" to (e.message ?: "")),
            )
        }
    }

    /** bootstrap 时读取一次的 appVersion；读取前为 `"unknown"`。 */
    @Volatile
    private var cachedAppVersion: String = "unknown"

    /**
     * 读取 PackageManager.getPackageInfo(...).versionName。
     * 异常或为 null 时返回 `"unknown"`。
     */
    private fun readAppVersion(context: Context): String {
        // getPackageInfo throws when the package cannot be found, and versionName may be null.
        // Both cases give "unknown".
        val info = try {
            context.packageManager.getPackageInfo(context.packageName, 0)
        } catch (e: Exception) {
            return "unknown"
        }
        return info.versionName ?: "unknown"
    }
}
