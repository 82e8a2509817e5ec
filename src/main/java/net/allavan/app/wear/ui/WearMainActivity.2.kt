package net.allavan.app.wear.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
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
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant
import net.allavan.app.wear.R
import net.allavan.app.wear.recording.WearPendingListeningActionStore
import net.allavan.app.wear.recording.WearRecorderTiming
import net.allavan.app.wear.recording.WearRecordingController
import net.allavan.app.wear.recording.WearRecordingLayer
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
import net.allavan.app.wear.ui.theme.allavanWearColorScheme
import net.allavan.app.wear.ui.theme.WearDesignTokens
import net.allavan.app.wear.upload.WUploadPreferences

internal val wearRecorderCommandScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
internal val wearStartupGateScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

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
    // The store is called before the readiness check, so it always sees the intent even when the
    // recording layer is not ready. Start is reported only when both agree.
    return shouldStart && recordingLayerReady
}

@Composable
internal fun WearAppTheme(
    content: @Composable () -> Unit,
) {
    // The Material 3 theme is nested inside the older Wear Material theme so components from both
    // libraries, such as the Text in the placeholder, pick up theming.
    androidx.wear.compose.material.MaterialTheme {
        MaterialTheme(
            colorScheme = allavanWearColorScheme(),
        ) {
            content()
        }
    }
}

@Composable
internal fun WearStartupPlaceholder() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // The color is set explicitly because the background is forced to black regardless of
        // theme.
        Text(
            text = stringResource(R.string.app_name),
            color = WearDesignTokens.ink,
        )
    }
}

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

    // Stays null until the recording layer is ready, because building it reads WearRecordingLayer.
    // Every page that needs it renders nothing while it is null.
    val model: WRecordingsViewModel? = remember(recordingLayerReady, context) {
        if (recordingLayerReady) {
            buildWRecordingsViewModel(context)
        } else {
            null
        }
    }

    val navController = rememberSwipeDismissableNavController()
    // Three pages with fixed indices: 0 is the recorder, 1 the recent list, 2 settings. The
    // animateScrollToPage calls below depend on this order.
    val pagerState = rememberPagerState(pageCount = { 3 })
    val scope = rememberCoroutineScope()

    // Shared by the list and settings pages so their back action returns to page 0 rather than
    // popping the nav stack.
    val backToRecorder: () -> Unit = { scope.launch { pagerState.animateScrollToPage(0) } }

    AppScaffold {
        // Route patterns below must match the strings built by WearRoutes.segGroup and
        // WearRoutes.detail, or navigate() finds no destination.
        SwipeDismissableNavHost(
            navController = navController,
            startDestination = "main",
            modifier = Modifier.fillMaxSize(),
        ) {
            composable("main") {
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
                            onOpenRecordings = { scope.launch { pagerState.animateScrollToPage(1) } },
                            onSettings = { scope.launch { pagerState.animateScrollToPage(2) } },
                        )
                    },
                    listPage = {
                        model?.let { m ->
                            WRecordingsRecentPage(
                                viewModel = m,
                                onBack = backToRecorder,
                                onViewAll = { navController.navigate("all") },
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
            composable("all") {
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
                "seg-group/{recordingId}",
                arguments = listOf(navArgument("recordingId") { type = NavType.StringType }),
            ) { backStackEntry ->
                val recordingId = backStackEntry.arguments?.getString("recordingId").orEmpty()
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
                "detail/{recordingId}/{segmentId}",
                arguments = listOf(
                    navArgument("recordingId") { type = NavType.StringType },
                    navArgument("segmentId") { type = NavType.StringType },
                ),
            ) { backStackEntry ->
                val segmentId = backStackEntry.arguments?.getString("segmentId").orEmpty()
                model?.let { m ->
                    WDetailPage(
                        viewModel = m,
                        recordingId = backStackEntry.arguments?.getString("recordingId"),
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
    // LocalScreenIsActive is only read while resumed. A paused activity forces false, which stops
    // the ticker below.
    val screenActive = if (resumed) LocalScreenIsActive.current else false
    val clock = remember { mutableStateOf(Instant.now()) }
    // Keyed on screenActive, so losing the active state cancels this loop and regaining it starts
    // a fresh one with an immediate clock update.
    LaunchedEffect(screenActive) {
        if (!screenActive) return@LaunchedEffect
        while (true) {
            val now = System.currentTimeMillis()
            clock.value = Instant.ofEpochMilli(now)
            // Wake up on the next whole second so the displayed clock stays aligned.
            val msUntilNext = 1000L - (now % 1000L)
            // Example: now = 12_345_678 gives now % 1000 = 678, so the delay is 322 ms. The delay
            // is always 1 to 1000 ms, never zero, so the loop cannot spin.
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
    // Seeded from preferences once per preferences instance. The change handler writes both the
    // preference and this state so they stay equal.
    val lowDataModeEnabledState = remember(preferences) {
        mutableStateOf(preferences.lowDataModeEnabled)
    }
    // Re-read only when resumed flips, not on every recomposition, so a permission granted
    // elsewhere shows up on the next resume.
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
                // Turning low-data mode off drains eligible uploads at once. This is skipped
                // before the layer is ready, since the executor lives on WearRecordingLayer.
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
 * Paths removed by the deleter are passed to the upload executor so its entries for those files
 * are dropped too.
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
