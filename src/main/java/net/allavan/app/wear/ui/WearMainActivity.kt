/*
 * Runs the watch's main recording screen. onCreate first shows a placeholder, then reads the
 * session state on a background thread and picks one of three paths: open pairing, show the
 * recorder UI, or keep the placeholder. Taps, launch intents and the result of the system
 * permission dialog all go through requestStart, which checks permissions before starting. Start
 * and stop commands run on an IO scope that lives for the whole process, and their failures appear
 * as toasts. The Compose fields resumed, micPermissionDenied and recordingLayerReady are read by
 * the content tree, so changing them recomposes the pager and the routed pages.
 */
package net.allavan.app.wear.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.wear.compose.foundation.LocalScreenIsActive
import androidx.wear.compose.foundation.pager.rememberPagerState
import androidx.wear.compose.material.Text
import androidx.wear.compose.material3.AppScaffold
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.navigation.SwipeDismissableNavHost
import androidx.wear.compose.navigation.composable
import androidx.wear.compose.navigation.rememberSwipeDismissableNavController
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.allavan.app.native_.logging.AppLog
import net.allavan.app.wear.R
import net.allavan.app.wear.logging.WearLogging
import net.allavan.app.wear.recording.WearDeviceTokenClaims
import net.allavan.app.wear.recording.WearNotificationPermissionRequestFlag
import net.allavan.app.wear.recording.WearPendingListeningActionStore
import net.allavan.app.wear.recording.WearPermissionDecision
import net.allavan.app.wear.recording.WearRecordAudioPermissionRequestFlag
import net.allavan.app.wear.recording.WearRecorderTiming
import net.allavan.app.wear.recording.WearRecordingController
import net.allavan.app.wear.recording.WearRecordingLayer
import net.allavan.app.wear.recording.WearRecordingPermissionGate
import net.allavan.app.wear.recording.wearRecorderStartFailureStringRes
import net.allavan.app.wear.session.WatchSessionMachineHolder
import net.allavan.app.wear.ui.common.WToastController
import net.allavan.app.wear.ui.detail.WDetailPage
import net.allavan.app.wear.ui.list.AndroidWRecordingsCopyResolver
import net.allavan.app.wear.ui.list.ProductionLocalRecordingDeleter
import net.allavan.app.wear.ui.list.ProductionLocalRecordingSource
import net.allavan.app.wear.ui.list.WRecordingsAllPage
import net.allavan.app.wear.ui.list.WRecordingsRecentPage
import net.allavan.app.wear.ui.list.WRecordingsViewModel
import net.allavan.app.wear.ui.nav.WearRoutes
import net.allavan.app.wear.ui.seggroup.WSegGroupPage
import net.allavan.app.wear.ui.settings.WPermissionState
import net.allavan.app.wear.ui.settings.WSettingsPage
import net.allavan.app.wear.ui.state.WearRecorderVisualState
import net.allavan.app.wear.ui.theme.WearDesignTokens
import net.allavan.app.wear.ui.theme.allavanWearColorScheme
import net.allavan.app.wear.upload.WUploadPreferences

/**
 * 手表端录音主界面。
 */
class WearMainActivity : ComponentActivity() {
    private val log = AppLog.tag("wear.main_ui")
    // 界面是否处于前台，传给主界面
    private var resumed by mutableStateOf(false)
    /**
     * Set from the same permission decision in requestStart and in the permission-dialog callback,
     * and cleared by the guide's dismiss callback; it is Compose state, so each change redraws the
     * recorder page.
     */
    private var micPermissionDenied by mutableStateOf(false)
    /**
     * True only when WearRecordingLayer.bootstrap did not throw. It gates pending-start handling,
     * creation of the recordings view model, the recordings button and the upload drain in
     * settings.
     */
    private var recordingLayerReady by mutableStateOf(false)
    /**
     * A plain field, not Compose state: it is set just before the dialog is launched, and the
     * result callback reads it and clears it, so only a result that follows requestStart can start
     * recording.
     */
    private var startAfterPermissionGranted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WearLogging.install(applicationContext)
        // 启动判定完成前的占位界面
        setContent(content = WearMainActivityContent.themedStartupLambda)

        // 在 IO 线程读取会话状态，决定进入录音主界面还是跳转配对页；
        // 读取失败时按未配对处理，跳转配对页。
        wearStartupGateScope.launch {
            // runCatching also catches coroutine cancellation, so the getOrElse branch rethrows it
            // instead of treating a cancelled scope as a read failure and redirecting.
            val startupUi = runCatching {
                val sessionState = withContext(Dispatchers.IO) {
                    // Only the state read moves to IO. The rest of this block stays on the
                    // Main.immediate scope, because it touches activity state and calls
                    // setContent.
                    WatchSessionMachineHolder.get(applicationContext).state
                }
                WearStartupUiState.of(sessionState).also { ui ->
                    log.info(
                        "wear.main_startup_route",
                        mapOf("session_state" to sessionState::class.java.simpleName, "route" to ui.name),
                    )
                }
            }.getOrElse { throwable ->
                if (throwable is CancellationException) throw throwable
                log.error(
                    "wear.main_session_state_read_failed",
                    mapOf("error" to (throwable.message ?: throwable.javaClass.kotlin.simpleName ?: "unknown")),
                )
                WearStartupUi.Redirect
            }
            when (startupUi) {
                WearStartupUi.Redirect -> {
                    // finish() removes this activity, so going back from pairing cannot return to
                    // the placeholder.
                    startActivity(Intent(this@WearMainActivity, PairingActivity::class.java))
                    finish()
                }
                WearStartupUi.Main -> {
                    // bootstrap 失败时记录日志后仍进入主界面，录音层标记为未就绪。
                    var bootstrapFailure: String? = null
                    runCatching { WearRecordingLayer.bootstrap(applicationContext) }
                        .onFailure { throwable ->
                            bootstrapFailure = throwable.message ?: throwable.javaClass.kotlin.simpleName ?: "unknown"
                            log.error("wear.main_bootstrap_failed", mapOf("error" to bootstrapFailure!!))
                        }
                    // This must be set before handlePendingListeningAction, because
                    // wearShouldStartFromLaunchIntent checks it. With a failed bootstrap, a
                    // launch-intent start request is consumed but not acted on.
                    recordingLayerReady = bootstrapFailure == null
                    // Both handlers run before setContent. A toast they raise is held in
                    // recorderToast until the recorder page collects recorderToast.current.
                    handleReauthPurgeExtras()
                    handlePendingListeningAction()
                    // Replaces the placeholder content. The lambdas capture the activity's
                    // state-backed fields, so later changes to resumed or micPermissionDenied
                    // recompose this tree without another setContent.
                    setContent {
                        WearAppTheme {
                            WearMainContent(
                                controller = controller,
                                recorderToast = recorderToast,
                                recordingLayerReady = recordingLayerReady,
                                tickerEnabled = resumed,
                                permissionDenied = micPermissionDenied,
                                onStartRequested = ::requestStart,
                                onStopRequested = ::stopListening,
                                onDismissMicGuide = { micPermissionDenied = false },
                                checkMicPermissionState = ::currentMicPermissionState,
                                checkNotificationPermissionState = ::currentNotificationPermissionState,
                                onReauthRequested = ::onReauthRequested,
                            )
                        }
                    }
                }
                WearStartupUi.Undetermined -> {
                    // 会话状态未确定：不显示录音控制。
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Both handlers read the activity's intent property, so the new intent must replace the
        // old one before they run.
        setIntent(intent)
        // 已有实例收到新 Intent 时同样处理清理结果与待启动的录音
        handleReauthPurgeExtras()
        handlePendingListeningAction()
    }

    /**
     * A partial-failure flag wins over the count. For example, failure=true with count=3 shows
     * only the partial-failure toast, while failure absent with count=3 shows the purged toast
     * with 3. A count of 0 or a missing count shows nothing.
     */
    private fun handleReauthPurgeExtras() {
        when {
            intent.getBooleanExtra(EXTRA_REAUTH_PURGE_PARTIAL_FAILURE, false) ->
                recorderToast.show(getString(R.string.w_recordings_delete_partial_failed))
            intent.getIntExtra(EXTRA_REAUTH_PURGED_COUNT, 0) > 0 ->
                recorderToast.show(
                    getString(R.string.w_reauth_purged, intent.getIntExtra(EXTRA_REAUTH_PURGED_COUNT, 0))
                )
        }
        // 清除已处理的 extras，避免重复提示
        intent.removeExtra(EXTRA_REAUTH_PURGE_PARTIAL_FAILURE)
        // Both extras are removed whichever branch ran, so a later call with the same intent
        // object stays silent.
        intent.removeExtra(EXTRA_REAUTH_PURGED_COUNT)
    }

    private val permissionGate = WearRecordingPermissionGate()
    /**
     * Lazy because applicationContext can only be used after the activity is attached to its
     * context, which happens after field initializers run.
     */
    private val permissionRequestFlag by lazy { WearRecordAudioPermissionRequestFlag(applicationContext) }
    private val notificationPermissionRequestFlag by lazy { WearNotificationPermissionRequestFlag(applicationContext) }
    /**
     * The first read happens in the Main startup branch or in startListening, and both are
     * reachable only after the bootstrap attempt.
     */
    private val controller by lazy { WearRecordingController.fromWearRecordingLayer() }
    private val recorderToast = WToastController()

    private fun handlePendingListeningAction() {
        // This consumes the stored pending action through the store, then starts only if the
        // recording layer is ready.
        if (wearShouldStartFromLaunchIntent(this, intent, recordingLayerReady)) {
            log.info("wear.main_start_from_notification")
            requestStart()
        }
    }

    /**
     * It is registered as a field initializer, since result launchers must be registered before
     * the activity reaches STARTED.
     */
    private val requestRecordingPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val shouldStartAfterGrant = startAfterPermissionGranted
        startAfterPermissionGranted = false
        log.info(
            "wear.main_permission_result",
            mapOf("denied" to grants.filterValues { granted -> !granted }.keys.joinToString(",")),
        )
        // The decision is recomputed from the live permission checks, not from the grants map, so
        // rationale state and the request-history flag are included too.
        val permissionDecision = currentPermissionDecision()
        micPermissionDenied = WRecorderScreenGate.permissionDeniedOf(permissionDecision)
        // It starts only when this result answers requestStart and the gate now reports Granted.
        // Any other outcome just updates the denied flag.
        if (shouldStartAfterGrant && permissionDecision == WearPermissionDecision.Granted) {
            startListening()
        }
    }

    override fun onResume() {
        super.onResume()
        // resumed becomes tickerEnabled in the content. It gates the recorder clock loop and keys
        // the settings page's permission re-reads.
        resumed = true
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    /**
     * The request-history flag lets the gate tell "never asked" from "permanently denied", since
     * both report no rationale.
     */
    private fun currentPermissionDecision(): WearPermissionDecision =
        permissionGate.evaluate(
            recordAudioGranted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO,
            ) == PackageManager.PERMISSION_GRANTED,
            notificationsGranted = hasPostNotificationsPermission(),
            shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.RECORD_AUDIO,
            ),
            hasRequestedSystemPermissionBefore = permissionRequestFlag.hasRequestedBefore(),
        )

    /**
     * Below API 33 notifications need no runtime permission, so this counts as granted.
     */
    private fun hasPostNotificationsPermission(): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            true
        } else {
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        }

    /**
     * The when is exhaustive with no else, so adding a WearPermissionDecision value requires a new
     * mapping here.
     */
    private fun currentMicPermissionState(): WPermissionState = when (currentPermissionDecision()) {
        WearPermissionDecision.Granted -> WPermissionState.Granted
        WearPermissionDecision.RequestSystemDialog -> WPermissionState.NotDetermined
        WearPermissionDecision.ShowDeniedGuide -> WPermissionState.Denied
    }

    // shouldShowRequestPermissionRationale 无法区分「从未请求」与「永久拒绝」，
    // 需结合「是否请求过」位判断。
    private fun currentNotificationPermissionState(): WPermissionState {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return WPermissionState.Granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return WPermissionState.Granted
        }
        // With the permission not granted: never requested gives NotDetermined; requested with
        // rationale true gives NotDetermined, since the dialog can still appear; requested with
        // rationale false gives Denied.
        if (!notificationPermissionRequestFlag.hasRequestedBefore()) return WPermissionState.NotDetermined
        val rationale = ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        return if (rationale) WPermissionState.NotDetermined else WPermissionState.Denied
    }

    private fun requestStart() {
        val permissionDecision = currentPermissionDecision()
        micPermissionDenied = WRecorderScreenGate.permissionDeniedOf(permissionDecision)
        when (permissionDecision) {
            WearPermissionDecision.Granted -> startListening()
            WearPermissionDecision.RequestSystemDialog -> {
                // Both flags are marked before the dialog launches, so later evaluations count the
                // request as made even if the dialog is dismissed without an answer.
                permissionRequestFlag.markRequested()
                // The notification flag is marked only on API 33 and up, matching
                // recordingPermissionsToRequest, which asks for POST_NOTIFICATIONS only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notificationPermissionRequestFlag.markRequested()
                }
                startAfterPermissionGranted = true
                requestRecordingPermissions.launch(recordingPermissionsToRequest())
            }
            // Nothing is requested here. The guide appears through micPermissionDenied, which was
            // already set above.
            WearPermissionDecision.ShowDeniedGuide -> Unit
        }
    }

    private fun recordingPermissionsToRequest(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS,
            )
        } else {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }

    /**
     * The command runs on the process-wide IO scope, not a lifecycle scope, so it is not cancelled
     * when this activity is destroyed. A failed Result becomes a toast whose text
     * wearRecorderStartFailureStringRes picks from the throwable.
     */
    private fun startListening() {
        wearRecorderCommandScope.launch {
            controller.start().onFailure { throwable ->
                log.warn("wear.main_start_failed", mapOf("error" to (throwable.message ?: "unknown")))
                recorderToast.show(getString(wearRecorderStartFailureStringRes(throwable)))
            }
        }
    }

    /**
     * Mirrors startListening, but every stop failure maps to one fixed message.
     */
    private fun stopListening() {
        wearRecorderCommandScope.launch {
            controller.stop().onFailure { throwable ->
                log.warn("wear.main_stop_failed", mapOf("error" to (throwable.message ?: "unknown")))
                recorderToast.show(getString(R.string.w_recorder_stop_failed))
            }
        }
    }

    // 主动重新验证：以强制配对模式打开配对页，
    // 并带上当前 accessToken 中的默认 vaultId（若有）。
    private fun onReauthRequested() {
        // A missing stored token gives a null accessToken. The vault extra is added only when
        // defaultVaultId returns a non-null value, and this activity stays open under pairing.
        val vaultId = WearDeviceTokenClaims.defaultVaultId(
            WatchSessionMachineHolder.authManager(applicationContext).extract()?.accessToken,
        )
        startActivity(
            Intent(this, PairingActivity::class.java).apply {
                putExtra(PairingActivity.EXTRA_FORCE_PAIRING_MODE, true)
                vaultId?.let { putExtra(PairingActivity.EXTRA_REAUTH_OLD_VAULT_ID, it) }
            },
        )
    }

    /**
     * Keys of the Boolean and Int extras read and then removed by handleReauthPurgeExtras.
     */
    companion object {
        const val EXTRA_REAUTH_PURGE_PARTIAL_FAILURE =
            "net.allavan.app.wear.EXTRA_REAUTH_PURGE_PARTIAL_FAILURE"
        const val EXTRA_REAUTH_PURGED_COUNT = "net.allavan.app.wear.EXTRA_REAUTH_PURGED_COUNT"
    }
}

/**
 * Top-level scope that is never cancelled. SupervisorJob keeps one failed start or stop from
 * cancelling the other commands in flight.
 */
internal val wearRecorderCommandScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
/**
 * Main.immediate runs the launched block right away when already on the main thread, so onCreate's
 * startup coroutine proceeds until its withContext switch without waiting for another frame.
 */
internal val wearStartupGateScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

/**
 * nowMs is passed through to the store and defaults to the wall clock.
 */
internal fun wearShouldStartFromLaunchIntent(
    context: Context,
    intent: Intent,
    recordingLayerReady: Boolean,
    nowMs: Long = System.currentTimeMillis(),
): Boolean {
    val shouldStart = WearPendingListeningActionStore.consumeLaunchIntent(
        context,
        intent,
        nowMs,
    )
    // The store call comes before the readiness test, so the pending action is consumed even when
    // the result is false.
    return shouldStart && recordingLayerReady
}

/**
 * Nests the older Wear Material theme, which provides theming for
 * androidx.wear.compose.material.Text, around the material3 theme with the app's color scheme.
 */
@Composable
internal fun WearAppTheme(
    content: @Composable () -> Unit,
) {
    androidx.wear.compose.material.MaterialTheme {
        MaterialTheme(
            colorScheme = allavanWearColorScheme(),
        ) {
            content()
        }
    }
}

/**
 * Full-screen black box that shows only the app name, centred, in the design token ink color.
 */
@Composable
internal fun WearStartupPlaceholder() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(R.string.app_name),
            color = WearDesignTokens.ink,
        )
    }
}

/**
 * Hosts swipe-dismissable navigation. The main route is a three-page pager (recorder, recent
 * recordings, settings), and the all-recordings, segment-group and detail routes are pushed on
 * top. Every page that shows recordings reads one shared view model.
 */
@Composable
internal fun WearMainContent(
    controller: WearRecordingController,
    recorderToast: WToastController,
    recordingLayerReady: Boolean,
    tickerEnabled: Boolean,
    permissionDenied: Boolean,
    onStartRequested: () -> Unit,
    onStopRequested: () -> Unit,
    onDismissMicGuide: () -> Unit,
    checkMicPermissionState: () -> WPermissionState,
    checkNotificationPermissionState: () -> WPermissionState,
    onReauthRequested: () -> Unit,
) {
    val uiState by controller.uiState.collectAsState()
    val timing by controller.timing.collectAsState()
    // Any visual state other than Idle counts as listening, which the settings and detail pages
    // receive. The nav host keeps the "main" entry's page lambdas from its first composition, so
    // the values that change are held in State and read when the pages compose.
    val listeningActive by rememberUpdatedState(uiState.visualState != WearRecorderVisualState.Idle)
    val tickerEnabled by rememberUpdatedState(tickerEnabled)
    val permissionDenied by rememberUpdatedState(permissionDenied)
    val context = LocalContext.current

    // Rebuilt only when readiness or context changes. When the layer is not ready it is null, so
    // the list, all, seg-group and detail routes render nothing.
    val model: WRecordingsViewModel? = remember(recordingLayerReady, context) {
        if (recordingLayerReady) {
            buildWRecordingsViewModel(context)
        } else {
            null
        }
    }

    val navController = rememberSwipeDismissableNavController()
    val pagerState = rememberPagerState(pageCount = { WEAR_MAIN_PAGE_COUNT })
    val scope = rememberCoroutineScope()

    // Shared by the list and settings pages. It animates the pager back to the recorder page
    // instead of popping navigation.
    val backToRecorder: () -> Unit = { scope.launch { pagerState.animateScrollToPage(WEAR_PAGE_RECORDER) } }

    AppScaffold {
        SwipeDismissableNavHost(
            navController = navController,
            startDestination = WearRoutes.MAIN,
            modifier = Modifier.fillMaxSize(),
        ) {
            composable(WearRoutes.MAIN) {
                WearMainPager(
                    pagerState = pagerState,
                    recorderPage = {
                        WearRecorderPage(
                            visualState = uiState.visualState,
                            timing = timing,
                            recorderToast = recorderToast,
                            resumed = tickerEnabled,
                            permissionDenied = permissionDenied,
                            showRecordingsNavButton = recordingLayerReady,
                            onStartRequested = onStartRequested,
                            onStopRequested = onStopRequested,
                            onDismissMicGuide = onDismissMicGuide,
                            onOpenRecordings = { scope.launch { pagerState.animateScrollToPage(WEAR_PAGE_LIST) } },
                            onSettings = { scope.launch { pagerState.animateScrollToPage(WEAR_PAGE_SETTINGS) } },
                        )
                    },
                    listPage = {
                        model?.let { m ->
                            WRecordingsRecentPage(
                                viewModel = m,
                                onBack = backToRecorder,
                                onViewAll = { navController.navigate(WearRoutes.ALL) },
                                onOpenGroup = { recordingId ->
                                    navController.navigate(WearRoutes.segGroup(recordingId))
                                },
                            )
                        }
                    },
                    settingsPage = {
                        WearMainSettingsPage(
                            listeningActive = listeningActive,
                            recordingLayerReady = recordingLayerReady,
                            resumed = tickerEnabled,
                            checkMicPermissionState = checkMicPermissionState,
                            checkNotificationPermissionState = checkNotificationPermissionState,
                            onReauthRequested = onReauthRequested,
                            onBack = backToRecorder,
                        )
                    },
                )
            }
            composable(WearRoutes.ALL) {
                model?.let { m ->
                    WRecordingsAllPage(
                        viewModel = m,
                        onBack = { navController.popBackStack() },
                        onOpenGroup = { recordingId ->
                            navController.navigate(WearRoutes.segGroup(recordingId))
                        },
                    )
                }
            }
            composable(
                WearRoutes.SEG_GROUP_PATTERN,
                arguments = listOf(navArgument(WearRoutes.ARG_RECORDING_ID) { type = NavType.StringType }),
            ) { backStackEntry ->
                val recordingId = backStackEntry.arguments?.getString(WearRoutes.ARG_RECORDING_ID).orEmpty()
                model?.let { m ->
                    WSegGroupPage(
                        viewModel = m,
                        recordingId = recordingId,
                        onBack = { navController.popBackStack() },
                        onOpenDetail = { segmentId ->
                            navController.navigate(WearRoutes.detail(recordingId, segmentId))
                        },
                    )
                }
            }
            composable(
                WearRoutes.DETAIL_PATTERN,
                arguments = listOf(
                    navArgument(WearRoutes.ARG_RECORDING_ID) { type = NavType.StringType },
                    navArgument(WearRoutes.ARG_SEGMENT_ID) { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                val segmentId = backStackEntry.arguments?.getString(WearRoutes.ARG_SEGMENT_ID).orEmpty()
                model?.let { m ->
                    WDetailPage(
                        viewModel = m,
                        recordingId = backStackEntry.arguments?.getString(WearRoutes.ARG_RECORDING_ID),
                        segmentId = segmentId,
                        isListening = listeningActive,
                        onBack = { navController.popBackStack() },
                    )
                }
            }
        }
    }
}

@Composable
private fun WearRecorderPage(
    visualState: WearRecorderVisualState,
    timing: WearRecorderTiming,
    recorderToast: WToastController,
    resumed: Boolean,
    permissionDenied: Boolean,
    showRecordingsNavButton: Boolean,
    onStartRequested: () -> Unit,
    onStopRequested: () -> Unit,
    onDismissMicGuide: () -> Unit,
    onOpenRecordings: () -> Unit,
    onSettings: () -> Unit,
) {
    val toastState by recorderToast.current.collectAsState()
    // When the activity is paused, the screen counts as inactive whatever LocalScreenIsActive
    // reports, so the clock stops.
    val screenActive = if (resumed) LocalScreenIsActive.current else false
    val clock = remember { mutableStateOf(Instant.now()) }
    // Keyed on screenActive: turning it false cancels the loop, and turning it true restarts the
    // loop with a fresh reading.
    LaunchedEffect(screenActive) {
        if (!screenActive) return@LaunchedEffect
        while (true) {
            val now = System.currentTimeMillis()
            clock.value = Instant.ofEpochMilli(now)
            // Wake up on the next whole second so the displayed clock stays aligned.
            val msUntilNext = 1000L - (now % 1000L)
            // If now ends in 250 ms, msUntilNext is 750. If now falls exactly on a second, it
            // waits a full 1000 ms and never 0, so the loop cannot spin.
            delay(msUntilNext)
        }
    }

    ScreenScaffold(
        timeText = {},
        scrollIndicator = {},
    ) { _ ->
        val elapsedMs = timing.elapsedMsAt(clock.value.toEpochMilli())
        WRecorderScreen(
            visualState = visualState,
            elapsedMs = elapsedMs,
            now = clock.value,
            permissionDenied = permissionDenied,
            toastMessage = toastState,
            onToastDismissed = recorderToast::dismiss,
            screenActive = screenActive,
            onStartRequested = onStartRequested,
            onStopRequested = onStopRequested,
            onOpenRecordings = onOpenRecordings,
            onDismissMicGuide = onDismissMicGuide,
            onSettings = onSettings,
            showRecordingsNavButton = showRecordingsNavButton,
        )
    }
}

@Composable
private fun WearMainSettingsPage(
    listeningActive: Boolean,
    recordingLayerReady: Boolean,
    resumed: Boolean,
    checkMicPermissionState: () -> WPermissionState,
    checkNotificationPermissionState: () -> WPermissionState,
    onReauthRequested: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val preferences = remember(context) { WUploadPreferences(context) }
    // Mirrors the stored preference in Compose state. The change handler writes both, so the
    // toggle redraws without reading preferences again.
    val lowDataModeEnabledState = remember(preferences) {
        mutableStateOf(preferences.lowDataModeEnabled)
    }
    // Permissions are re-read only when resumed flips. For example, leaving for system settings
    // and coming back changes it twice, so a change made there appears on return.
    val micPermissionState = remember(resumed) {
        checkMicPermissionState()
    }
    val notificationPermissionState = remember(resumed) {
        checkNotificationPermissionState()
    }
    WSettingsPage(
        isListening = listeningActive,
        lowDataModeEnabled = lowDataModeEnabledState.value,
        onLowDataModeChange = { enabled ->
            preferences.lowDataModeEnabled = enabled
            lowDataModeEnabledState.value = enabled
            if (!enabled && recordingLayerReady) {
                // Calls drainEligible only when low data mode is turned off and the recording
                // layer is ready.
                WearRecordingLayer.uploadExecutor.drainEligible()
            }
        },
        micPermissionState = micPermissionState,
        notificationPermissionState = notificationPermissionState,
        onReauthTap = onReauthRequested,
        onBack = onBack,
    )
}

/**
 * It is called only when recordingLayerReady is true, so every WearRecordingLayer member it reads
 * exists after a successful bootstrap. Deletes also remove upload queue entries for the deleted
 * file paths.
 */
private fun buildWRecordingsViewModel(context: Context): WRecordingsViewModel =
    WRecordingsViewModel(
        source = ProductionLocalRecordingSource(WearRecordingLayer.localRecordingScanner),
        deleter = ProductionLocalRecordingDeleter(
            sweeper = WearRecordingLayer.sweeper,
            sweepContextProvider = WearRecordingLayer.sweepContextProvider,
            queueEntryCleaner = WearRecordingLayer.uploadExecutor::removeEntriesForFilePaths,
        ),
        copy = AndroidWRecordingsCopyResolver(context),
    )
