package net.allavan.app.wear.ui

import android.Manifest
import android.bluetooth.le.AdvertiseCallback
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.requestFocusOnHierarchyActive
import androidx.wear.compose.foundation.rotary.RotaryScrollableDefaults
import androidx.wear.compose.foundation.rotary.rotaryScrollable
import androidx.wear.compose.material3.AppScaffold
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.ButtonDefaults
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.ScreenScaffold
import androidx.wear.compose.material3.Text
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.allavan.app.native_.auth.AuthManager
import net.allavan.app.native_.link.ble.BleGattServerTransport
import net.allavan.app.native_.link.protocol.PairingOutcome
import net.allavan.app.native_.link.session.WatchSessionMachine
import net.allavan.app.native_.link.store.KeystoreKLinkStore
import net.allavan.app.native_.logging.AppLog
import net.allavan.app.native_.recording.persistence.RecordingFilename
import net.allavan.app.wear.R
import net.allavan.app.wear.logging.WearLogging
import net.allavan.app.wear.pairing.DeviceSessionClient
import net.allavan.app.wear.pairing.InstallationId
import net.allavan.app.wear.pairing.SharedPrefsWatchSessionStore
import net.allavan.app.wear.pairing.WReauthOutcome
import net.allavan.app.wear.pairing.WReauthVaultRouting
import net.allavan.app.wear.pairing.WSegmentOwner
import net.allavan.app.wear.pairing.WatchPairingCoordinator
import net.allavan.app.wear.recording.WearDeviceTokenClaims
import net.allavan.app.wear.recording.WearRecordingLayer
import net.allavan.app.wear.session.SessionTickScheduler
import net.allavan.app.wear.session.WatchSessionMachineHolder
import net.allavan.app.wear.session.WorkManagerTickEnqueuer
import net.allavan.app.wear.ui.common.wTitleHorizontalInset
import net.allavan.app.wear.ui.input.CrownHapticsProbe
import net.allavan.app.wear.ui.list.ProductionLocalRecordingDeleter
import net.allavan.app.wear.ui.theme.WearDesignTokens
import net.allavan.app.wear.ui.theme.allavanWearColorScheme
import okhttp3.OkHttpClient

/**
 * The Wear pairing Activity.
 *
 * Flow:
 *
 * 1. On API 31+, request `BLUETOOTH_ADVERTISE` / `BLUETOOTH_CONNECT`.
 * 2. Advertise via [BleGattServerTransport] and wait for a peer to connect.
 * 3. Run [WatchPairingCoordinator.runPairingMode], showing the SAS once it
 *    is ready.
 * 4. On success, purge the old vault's segments when this is a re-auth,
 *    then return to [WearMainActivity] (the segment list).
 */
class PairingActivity : ComponentActivity() {

    /** Held while pairing runs; released on `onDestroy`. */
    private var activeTransport: BleGattServerTransport? = null

    /** Job running [BleGattServerTransport.awaitConnection] + coordinator. */
    private var pairingJob: Job? = null

    /**
     * Current screen state. Every mutation routes through
     * [transitionUiState] so the screen-on policy follows.
     */
    private var uiState: PairingUiState by mutableStateOf(PairingUiState.NeedsPairing)

    /**
     * Enter pairing mode straight away, skipping the persisted-state
     * initialization, even when the session is already paired.
     */
    private val forcePairingMode: Boolean by lazy {
        // The intent is read once, on first access.
        intent.getBooleanExtra(EXTRA_FORCE_PAIRING_MODE, false)
    }

    /**
     * Vault id of the session being replaced when this Activity is launched
     * for a re-auth. After a successful pair, [resolveReauthPurgeOutcome]
     * hands it to [WReauthVaultRouting.decide] together with the new
     * session's vault id; only [WReauthOutcome.PurgeVault] purges segments.
     *
     * `null` for a plain pairing entry — the purge step is skipped.
     */
    private val reauthOldVaultId: String? by lazy {
        intent.getStringExtra(EXTRA_REAUTH_OLD_VAULT_ID)
    }

    /**
     * Screen-on policy bound to the Activity's window; resynced from every
     * [uiState] transition.
     */
    private val keepScreenOnController: KeepScreenOnController by lazy {
        KeepScreenOnController(window)
    }

    /**
     * One client per Activity instance, shared by every DeviceSessionClient call made here.
     */
    private val http: OkHttpClient by lazy { OkHttpClient() }

    val kLinkStore: KeystoreKLinkStore by lazy { KeystoreKLinkStore(applicationContext) }

    val authManager: AuthManager by lazy {
        WatchSessionMachineHolder.authManager(applicationContext)
    }

    val watchSessionStore: SharedPrefsWatchSessionStore by lazy {
        SharedPrefsWatchSessionStore(applicationContext)
    }

    val deviceSessionClient: DeviceSessionClient by lazy { DeviceSessionClient(http) }

    val installationId: String by lazy { InstallationId.get(applicationContext) }

    /**
     * SupervisorJob-bound scope on the main dispatcher, so the pairing
     * coroutine can be cancelled cleanly in onDestroy.
     */
    private val activityScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal val log = AppLog.tag("wear.pairing_ui")

    /** Shared [WatchSessionMachine] from the [WatchSessionMachineHolder]. */
    val sessionMachine: WatchSessionMachine by lazy {
        WatchSessionMachineHolder.get(applicationContext)
    }

    /** Backup-tick scheduler, reconciled on entry and after each pairing run. */
    private val tickScheduler: SessionTickScheduler by lazy {
        SessionTickScheduler(WorkManagerTickEnqueuer(applicationContext))
    }

    /**
     * Bluetooth runtime-permission launcher: any denied permission fails
     * pairing, otherwise the pairing attempt starts.
     */
    private val requestPermissions = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val denied = results.filterValues { granted -> !granted }
        // A single denied permission fails the whole attempt. Pairing starts only when every
        // requested permission is granted.
        if (denied.isNotEmpty()) {
            log.warn(
                "wear.pairing_permission_denied",
                mapOf("denied" to denied.keys.joinToString(",")),
            )
            transitionUiState(PairingUiState.Failed)
            return@registerForActivityResult
        }
        startPairingAttempt()
    }

    /**
     * Move [uiState] to [newState] and resync the screen-on flag against
     * the new state.
     */
    private fun transitionUiState(newState: PairingUiState) {
        // Writing the Compose-observed state triggers recomposition of PairingScreen.
        uiState = newState
        keepScreenOnController.resync(newState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Idempotent file-sink install.
        val logsDir = WearLogging.install(applicationContext)
        val initialState = sessionMachine.state
        // Under forced mode uiState keeps its NeedsPairing default until beginPairing moves it to
        // Waiting.
        if (forcePairingMode) {
            // Forced pairing keeps the default state; beginPairing() below
            // drives the BLE flow. The log line keeps a forced re-pair
            // distinguishable from a normal entry.
            log.info(
                "wear.pairing_ui_force_mode",
                mapOf("has_old_vault_id" to (reauthOldVaultId != null)),
            )
        } else {
            // Initial mode derived from the persisted session state.
            transitionUiState(initialPairingUiState(initialState))
        }
        // Reconcile the backup tick on Activity entry.
        tickScheduler.reconcile(sessionMachine.state)
        log.info(
            "wear.pairing_ui_created",
            mapOf(
                "session_state" to sessionMachine.state::class.java.simpleName,
                "ui_state" to uiState::class.java.simpleName,
                "sdk_int" to Build.VERSION.SDK_INT,
                "logs_dir" to logsDir.absolutePath,
            ),
        )
        setContent {
            MaterialTheme(colorScheme = allavanWearColorScheme()) {
                PairingScreen(
                    state = uiState,
                    onStartPairing = ::beginPairing,
                )
            }
        }
        // Called after setContent so the Waiting transition lands on a composed screen.
        if (forcePairingMode) {
            // Start the BLE flow automatically (no tap needed).
            beginPairing()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job and the scope stops any pending connection wait or dwell before the
        // transport is closed.
        pairingJob?.cancel()
        activityScope.cancel()
        // Tear down advertising in case pairing did not finish.
        activeTransport?.stopAdvertising()
        activeTransport?.close()
    }

    /**
     * Drop `FLAG_KEEP_SCREEN_ON` while the Activity is not in the
     * foreground.
     */
    override fun onPause() {
        super.onPause()
        // The flag is cleared whatever the state. onResume restores it from uiState.
        keepScreenOnController.apply(false)
    }

    /**
     * Re-apply the screen-on policy against the current state on resume.
     */
    override fun onResume() {
        super.onResume()
        // Restores whatever onPause cleared, based on the state reached while paused.
        keepScreenOnController.resync(uiState)
    }

    internal fun beginPairing() {
        log.info(
            "wear.pairing_begin_requested",
            mapOf("sdk_int" to Build.VERSION.SDK_INT),
        )
        // Waiting is set before the permission prompt, so the screen already shows progress while
        // the system dialog is up.
        transitionUiState(PairingUiState.Waiting)
        // Bluetooth runtime permissions exist only on API 31+; the result
        // callback starts the attempt. Older levels start directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions.launch(
                arrayOf(
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT,
                ),
            )
            return
        }
        startPairingAttempt()
    }

    /**
     * Pairing-attempt body — runs once the pairing prerequisites are
     * granted.
     */
    private fun startPairingAttempt() {
        // Cancel any prior pairing job + transport.
        pairingJob?.cancel()
        activeTransport?.close()

        val transport = BleGattServerTransport(applicationContext) { errorCode ->
            if (errorCode != AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED) {
                log.error(
                    "wear.pairing_advertise_failed",
                    mapOf("advertise_error" to errorCode),
                )
                // Launched on activityScope so the state change and teardown run on the main
                // dispatcher. They are also dropped once the scope is cancelled in onDestroy.
                activityScope.launch {
                    transitionUiState(PairingUiState.Failed)
                    // Tear down the transport so the pending connection wait
                    // cannot linger after the advertise failure.
                    pairingJob?.cancel()
                    activeTransport?.close()
                }
            } else {
                log.info("wear.pairing_advertise_already_started")
            }
        }
        activeTransport = transport
        transport.startAdvertising()
        log.info("wear.pairing_advertising")

        pairingJob = activityScope.launch {
            // Returns false once CONNECTION_TIMEOUT_MILLIS (60 000 ms) passes without a peer
            // connecting.
            val connected = transport.awaitConnection(CONNECTION_TIMEOUT_MILLIS)
            if (!connected) {
                log.warn(
                    "wear.pairing_connection_timeout",
                    mapOf("timeout_ms" to CONNECTION_TIMEOUT_MILLIS),
                )
                transitionUiState(PairingUiState.Failed)
                transport.close()
                return@launch
            }
            log.info("wear.pairing_peer_connected")

            val coordinator = WatchPairingCoordinator(
                transport = transport,
                kLinkStore = kLinkStore,
                deviceSessionClient = deviceSessionClient,
                authManager = authManager,
                sessionMachine = sessionMachine,
                installationId = installationId,
                deviceName = Build.MODEL,
                peerAddressSource = { transport.connectedPeerAddress },
            )
            // The callback may fire before the coordinator returns, moving the screen to the SAS
            // while the exchange continues.
            val result = coordinator.runPairingMode(onSas = { sas ->
                transitionUiState(PairingUiState.ShowingSas(sas))
            })

            val outcome = result.outcome
            val succeeded = outcome is PairingOutcome.Success
            if (succeeded) {
                // The peer id is stored only on success, and only when the result carries one.
                result.peerId?.let(watchSessionStore::writePeerId)
            }
            // The transport is torn down on both outcomes before the UI state changes.
            transport.stopAdvertising()
            transport.close()
            when (outcome) {
                is PairingOutcome.Success -> log.info("wear.pairing_ui_success")
                is PairingOutcome.Failure -> log.warn(
                    "wear.pairing_ui_failed",
                    mapOf("error" to outcome.error.bridgeCode),
                )
            }
            transitionUiState(
                when (outcome) {
                    is PairingOutcome.Success -> PairingUiState.Success
                    is PairingOutcome.Failure -> PairingUiState.Failed
                },
            )
            // Reconcile the backup tick against whatever state pairing left.
            tickScheduler.reconcile(sessionMachine.state)
            // A failed pair stays on the Failed screen. There is no purge and no navigation.
            if (!succeeded) {
                return@launch
            }

            // On a re-auth, purge the old vault's segments before the success
            // dwell so the result rides the relaunched WearMainActivity. A
            // purge failure is logged and treated as "nothing purged".
            val (purgedCount, hadPurgeFailure) = try {
                resolveReauthPurgeOutcome()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                log.error(
                    "wear.reauth_purge_failed",
                    mapOf("error" to (e.message ?: e::class.simpleName ?: "unknown")),
                )
                // A failed purge yields (0, false), so Home gets neither the purged-count extra
                // nor the partial-failure extra.
                0 to false
            }

            // Let the user see the success indicator briefly before leaving.
            delay(SUCCESS_DWELL_MILLIS)
            val homeIntent = Intent(this@PairingActivity, WearMainActivity::class.java)
            // CLEAR_TOP drops activities above an existing WearMainActivity, including this one,
            // rather than stacking a second list.
            homeIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Carry the purge outcome to the relaunched segment list.
            if (purgedCount > 0) {
                homeIntent.putExtra(WearMainActivity.EXTRA_REAUTH_PURGED_COUNT, purgedCount)
            }
            if (hadPurgeFailure) {
                homeIntent.putExtra(WearMainActivity.EXTRA_REAUTH_PURGE_PARTIAL_FAILURE, true)
            }
            startActivity(homeIntent)
            finish()
        }
    }

    /**
     * Runs the re-auth purge and emits `wear.reauth_purge_completed` when
     * segments were targeted.
     *
     * Returns the `(purgedCount, partialFailure)` pair for the relaunched Home:
     *   - non-re-auth (extra null) → `(0, false)`
     *   - routing outcome other than [WReauthOutcome.PurgeVault] → `(0, false)`
     *   - nothing to purge → `(0, false)`
     *   - otherwise → segments purged + summarized failure flag
     */
    private suspend fun resolveReauthPurgeOutcome(): Pair<Int, Boolean> {
        // No extra means a plain pairing, so there is no purge and Home gets no purge extras.
        val oldVaultIdExtra = reauthOldVaultId ?: return 0 to false
        // The new session's vault id.
        val newAccessToken = authManager.extract()?.accessToken
        // A missing session or token passes null through to defaultVaultId unchanged.
        val newVaultId = WearDeviceTokenClaims.defaultVaultId(newAccessToken)
        val outcome = WReauthVaultRouting.decide(oldVaultIdExtra, newVaultId)
        if (outcome !is WReauthOutcome.PurgeVault) {
            return 0 to false
        }
        return withContext(Dispatchers.IO) {
            // Runs on Dispatchers.IO because the scan and the directory walk below touch the
            // filesystem.
            val scanner = WearRecordingLayer.localRecordingScanner
            val allRecordings = scanner.scan()
            val owners = allRecordings.map { item ->
                WSegmentOwner(segmentId = item.identityKey, vaultId = item.vaultId)
            }
            // Converted to a set so the membership test in the filter below is a hash lookup per
            // recording.
            val purgeIds = WReauthVaultRouting
                .segmentsToPurge(owners, outcome.vaultId)
                .toSet()
            // Nothing owned by the target vault means no disk walk and no deleter.
            if (purgeIds.isEmpty()) {
                return@withContext 0 to false
            }
            val purgeItems = allRecordings.filter { item ->
                item.identityKey in purgeIds
            }
            if (purgeItems.isEmpty()) {
                return@withContext 0 to false
            }
            // Walk the recordings root once into a filename → segment file
            // map, then resolve each purged row's segment and its sidecar.
            // Rows without a file on disk are skipped.
            val recordingsRootByFilename = WearRecordingLayer.pathIsolation.recordingsRoot
                .walkTopDown()
                .filter { entry ->
                    entry.isFile && RecordingFilename.isSegment(entry.name)
                }
                .associateBy { entry -> entry.name }
            val segmentFiles = ArrayList<String>()
            val deleteTargets = ArrayList<String>()
            for (item in purgeItems) {
                // Rows whose segment file is not on disk are skipped entirely. Their sidecar is
                // not targeted either.
                val segmentFile = recordingsRootByFilename[item.filename] ?: continue
                segmentFiles.add(segmentFile.absolutePath)
                // deleteTargets gets two paths per resolved row, the segment and its sidecar,
                // while segmentFiles gets only the segment. For example, 3 resolved rows give 3
                // segment paths and 6 delete targets.
                deleteTargets.add(segmentFile.absolutePath)
                val sidecarName = RecordingFilename.sidecarFor(segmentFile.name)
                // The sidecar path is built from the segment's own directory and is added whether
                // or not that file exists.
                deleteTargets.add(File(segmentFile.parentFile, sidecarName).absolutePath)
            }
            if (deleteTargets.isEmpty()) {
                return@withContext 0 to false
            }
            val deleter = ProductionLocalRecordingDeleter(
                WearRecordingLayer.sweeper,
                WearRecordingLayer.sweepContextProvider,
                WearRecordingLayer.uploadExecutor::removeEntriesForFilePaths,
            )
            // Per-path result vector, reduced to (purgedCount, partialFailure).
            val perPathResults = deleter.deleteFiles(deleteTargets)
            // summarize receives the segment list separately from the per-path results, which
            // cover segments and sidecars alike.
            val purge = WReauthVaultRouting.summarize(segmentFiles, perPathResults)
            log.info(
                "wear.reauth_purge_completed",
                mapOf(
                    "targeted" to purgeIds.size,
                    "purged" to purge.first,
                    "had_partial_failure" to purge.second,
                ),
            )
            purge
        }
    }

    companion object {
        /** How long to wait for a BLE peer to connect. */
        private const val CONNECTION_TIMEOUT_MILLIS: Long = 60_000L

        /** How long the success view stays on screen before returning Home. */
        private const val SUCCESS_DWELL_MILLIS: Long = 1_200L

        /**
         * Intent extra carrying the replaced session's vault id. When set,
         * [resolveReauthPurgeOutcome] runs after a successful pair; when
         * unset the purge step is skipped.
         */
        const val EXTRA_REAUTH_OLD_VAULT_ID: String = "net.allavan.app.wear.EXTRA_REAUTH_OLD_VAULT_ID"

        /**
         * Enter pairing mode unconditionally. See [forcePairingMode].
         */
        const val EXTRA_FORCE_PAIRING_MODE: String = "net.allavan.app.wear.EXTRA_FORCE_PAIRING_MODE"
    }
}

/**
 * Stateless screen that renders one layout per PairingUiState. Every button calls onStartPairing;
 * the screen never changes state itself.
 */
@Composable
fun PairingScreen(state: PairingUiState, onStartPairing: () -> Unit) {
    // One ScrollState is shared by the scaffold, the rotary behavior and verticalScroll; giving
    // any of them a separate state would desync them.
    val scrollState = rememberScrollState()
    // Remembered so the same FocusRequester survives recomposition; rotaryScrollable takes its
    // focus through it.
    val focusRequester = remember { FocusRequester() }
    // Rotary input drives the same scrollState as verticalScroll, so crown turns and touch
    // scrolling move one position. Crown haptics are turned on only when
    // CrownHapticsProbe.available is true.
    val scrollBehavior =
        RotaryScrollableDefaults.behavior(
            scrollableState = scrollState,
            hapticFeedbackEnabled = CrownHapticsProbe.available,
        )
    // Built once per composition and shared by all three buttons so they look the same.
    val accentColors = ButtonDefaults.buttonColors(
        containerColor = WearDesignTokens.accent,
        contentColor = WearDesignTokens.onAccent,
    )
    AppScaffold {
        // ScreenScaffold shares scrollState so its scroll indicator follows the content. In the
        // Box below, contentPadding comes after verticalScroll, so the padding scrolls with the
        // content instead of shrinking the viewport.
        ScreenScaffold(scrollState = scrollState) { contentPadding ->
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background)
                        // Request rotary focus only while this hierarchy is active.
                        .requestFocusOnHierarchyActive()
                        .rotaryScrollable(behavior = scrollBehavior, focusRequester = focusRequester)
                        .verticalScroll(scrollState)
                        .padding(contentPadding),
                contentAlignment = Alignment.Center,
            ) {
                // Waiting, ShowingSas and Success show no button, so the user has no action on
                // this screen in those states.
                when (state) {
                    is PairingUiState.NeedsPairing -> {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = stringResource(R.string.pairing_needed_title),
                                modifier = Modifier.wTitleHorizontalInset(),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                text = stringResource(R.string.pairing_needed_hint),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Button(
                                onClick = onStartPairing,
                                colors = accentColors,
                                content = PairingButtonLabels.pairingStartLambda,
                            )
                        }
                    }
                    is PairingUiState.Paired -> {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = stringResource(R.string.pairing_already_paired),
                                modifier = Modifier.wTitleHorizontalInset(),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // A paired device can still start pairing again, through the same
                            // callback as the first pairing.
                            Button(
                                onClick = onStartPairing,
                                colors = accentColors,
                                content = PairingButtonLabels.pairingRepairLambda,
                            )
                        }
                    }
                    is PairingUiState.Waiting -> {
                        Text(
                            text = stringResource(R.string.pairing_waiting),
                            textAlign = TextAlign.Center,
                        )
                    }
                    is PairingUiState.ShowingSas -> {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = stringResource(R.string.pairing_sas_prompt),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            // The digits are shown exactly as the state holds them; any grouping
                            // or padding has to be done before they reach this screen.
                            Text(
                                text = state.digits,
                                style = MaterialTheme.typography.numeralSmall,
                            )
                        }
                    }
                    is PairingUiState.Success -> {
                        Text(
                            text = stringResource(R.string.pairing_success),
                            textAlign = TextAlign.Center,
                        )
                    }
                    is PairingUiState.Failed -> {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = stringResource(R.string.pairing_failed),
                                textAlign = TextAlign.Center,
                            )
                            // Retry is the same onStartPairing call as the start buttons; only the
                            // label differs.
                            Button(
                                onClick = onStartPairing,
                                colors = accentColors,
                                content = PairingButtonLabels.pairingRetryLambda,
                            )
                        }
                    }
                }
            }
        }
    }
}
