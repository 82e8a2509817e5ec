/*
 * Draws the Wear recording face on a black full-screen canvas: a ring, a centre clock and timer, a
 * veil with call-to-action text, side navigation buttons, the hold overlay, the microphone-denied
 * guide and a toast. A tap while Idle asks to start recording, and holding for two seconds while
 * Recording or Recovering asks to stop. The clickable's interaction source feeds press, release
 * and cancel edges into shared state. pressStartedAtMs drives a progress loop, a completion
 * counter drives the linger-then-fade timer, and pressClaimedByHold links the completed hold to
 * the Click that follows it.
 */
package net.allavan.app.wear.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlin.math.min
import kotlinx.coroutines.delay
import net.allavan.app.wear.R
import net.allavan.app.wear.ui.common.WToast
import net.allavan.app.wear.ui.common.rememberWScreenScale
import net.allavan.app.wear.ui.face.WFaceCenter
import net.allavan.app.wear.ui.face.WFaceLayout
import net.allavan.app.wear.ui.face.WFaceNavButton
import net.allavan.app.wear.ui.face.WFaceNavGeometry
import net.allavan.app.wear.ui.face.WFaceRing
import net.allavan.app.wear.ui.face.WFaceRingConfig
import net.allavan.app.wear.ui.face.WFaceVeil
import net.allavan.app.wear.ui.face.WHoldOverlay
import net.allavan.app.wear.ui.face.WMicDeniedGuide
import net.allavan.app.wear.ui.geometry.circularAnchor
import net.allavan.app.wear.ui.state.WearHoldInteraction
import net.allavan.app.wear.ui.state.WearHoldInteractionEvent
import net.allavan.app.wear.ui.state.WearHoldInteractionState
import net.allavan.app.wear.ui.state.WearRecorderPresentation
import net.allavan.app.wear.ui.state.WearRecorderVisualState

/**
 * Wear 录音主屏 —— 表盘风格画布与按住停录交互；屏幕比例见 [rememberWScreenScale]。
 */
@Composable
fun WRecorderScreen(
    visualState: WearRecorderVisualState,
    elapsedMs: Long?,
    now: Instant,
    permissionDenied: Boolean,
    toastMessage: String?,
    onToastDismissed: () -> Unit,
    screenActive: Boolean,
    onStartRequested: () -> Unit,
    onStopRequested: () -> Unit,
    onOpenRecordings: () -> Unit,
    onDismissMicGuide: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
    /** 是否显示左侧「近期录音」按钮。 */
    showRecordingsNavButton: Boolean = true,
) {
    // ── 按住交互门控 ───────────────────────────────────────────────────────
    // 静息态点击开始录音；仅录音/恢复态起按住计时，门控以 [visualState] 为准。
    val hold = remember { mutableStateOf(WearHoldInteractionState(false, 0f)) }
    // 当前按压开始的时基（null=未按压或不在计时）。按住满阈值后触发停止；未满阈值由 release/cancel 收束。
    val pressStartedAtMs = remember { mutableStateOf<Long?>(null) }
    // 满阈值停录完成代号：递增后驱动“停留 → 淡出”计时；
    // 以代号而非布尔，连续停录各触发一次独立计时（布尔在连续触发下 true→true 使 key 不变即不重触发）。
    val holdCompletedGeneration = remember { mutableStateOf(0) }
    // 按压进度 0→1；按压中注入 WHoldOverlay。
    val pressProgress = remember { mutableStateOf(0f) }
    // clickable 的交互源，同时用于读取按压边沿。
    val source = remember { MutableInteractionSource() }
    // 满阈值停录后置真，用于吞掉随后的 Click，免其误起录音。
    val pressClaimedByHold = remember { mutableStateOf(false) }

    // The raw visualState still decides tapping, holding and ring animation. The effective state,
    // which also takes the overlay's visibility into account, drives what is drawn here and
    // further down.
    val effectiveState = WRecorderScreenGate.effectiveVisualState(visualState, hold.value.overlayVisible)
    val presentation =
        WearRecorderPresentation.of(visualState = effectiveState, elapsedMs = elapsedMs)
    // 可按住（录音/恢复中）；变为不可按住时若仍在按压，则收束按住状态。
    val canHold =
        visualState == WearRecorderVisualState.Recording || visualState == WearRecorderVisualState.Recovering
    // The interaction collector below is keyed only on source, so it is never restarted. Reading
    // canHold directly there would keep the value from the first composition.
    val latestCanHold = rememberUpdatedState(canHold)
    LaunchedEffect(canHold) {
        // A press that is still being timed when recording ends is closed as if released early.
        // Clearing pressStartedAtMs also relaunches the progress effect, which resets the progress
        // to 0.
        if (!canHold && hold.value.isPressing) {
            hold.value = WearHoldInteraction.reduce(hold.value, WearHoldInteractionEvent.PressEndedBeforeThreshold)
            pressStartedAtMs.value = null
            pressClaimedByHold.value = true // 消耗随后可能仍到的 Click，免其在非录音态误起录音
        }
    }
    // 收集 clickable 的 press/release/cancel 边沿。可按住与否取自 rememberUpdatedState 以免陈旧。
    LaunchedEffect(source) {
        // When Compose sees a tap, it emits Press, then Release, and only after that calls
        // onClick. That ordering is what lets the flags set here and in the progress loop decide
        // what the Click does.
        source.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> if (latestCanHold.value) {
                    // Presses while Idle are not timed. Their Release finds no start time and does
                    // nothing, so the tap reaches onClick and starts recording.
                    hold.value = WearHoldInteraction.reduce(hold.value, WearHoldInteractionEvent.PressStarted)
                    // 按压开始即以实时时基起算满阈值。
                    pressStartedAtMs.value = SystemClock.elapsedRealtime()
                }
                is PressInteraction.Release -> if (pressStartedAtMs.value != null) {
                    // After a completed hold, pressStartedAtMs is already null, so the Release
                    // that follows is ignored and the hold state is left as HoldCompleted set it.
                    pressStartedAtMs.value = null // 仅在按压计时中收束
                    hold.value = WearHoldInteraction.reduce(hold.value, WearHoldInteractionEvent.PressEndedBeforeThreshold)
                }
                // Cancel：计时中则收束；否则若已被满阈值占用则复位该标记。
                is PressInteraction.Cancel -> if (pressStartedAtMs.value != null) {
                    pressStartedAtMs.value = null
                    hold.value = WearHoldInteraction.reduce(hold.value, WearHoldInteractionEvent.PressEndedBeforeThreshold)
                } else if (pressClaimedByHold.value) {
                    // A cancelled gesture produces no Click, so the claim is cleared here instead.
                    // Otherwise it would swallow the next real tap.
                    pressClaimedByHold.value = false
                }
                else -> Unit
            }
        }
    }
    // 实时累计按压进度（约 30Hz）；满阈值即收束按住并请求停止录音；松手早于满阈值由 Release 收束。
    LaunchedEffect(pressStartedAtMs.value) {
        // The key changes on every press start, release or cancel. Each change cancels the running
        // loop and starts a new one.
        val start = pressStartedAtMs.value
        if (start == null) {
            pressProgress.value = 0f
            return@LaunchedEffect
        }
        while (true) {
            // Progress is the elapsed time divided by 2000 ms. For example, 1000 ms gives 0.5, and
            // 2100 ms gives 1.05, which is clamped to 1 and ends the loop after roughly 61 ticks
            // of 33 ms.
            val progress = (SystemClock.elapsedRealtime() - start).toFloat() / HOLD_THRESHOLD_MS
            pressProgress.value = progress.coerceIn(0f, 1f)
            if (pressProgress.value >= 1f) break
            delay(PROGRESS_TICK_MS)
        }
        // Nothing between here and onStopRequested suspends. So although clearing the key cancels
        // this coroutine, every remaining step still runs before that cancellation takes effect.
        pressStartedAtMs.value = null
        pressClaimedByHold.value = true // 吞掉随后的 Click（免其误起录音）
        hold.value = WearHoldInteraction.reduce(hold.value, WearHoldInteractionEvent.HoldCompleted)
        // Incrementing the counter restarts the linger timer even when a hold completes while a
        // previous linger is still running.
        holdCompletedGeneration.value += 1
        onStopRequested()
    }
    // 满阈值停录后：先停留，再淡出。
    LaunchedEffect(holdCompletedGeneration.value) {
        // The counter is 0 on first composition, so no fade runs until a hold has actually
        // completed.
        if (holdCompletedGeneration.value == 0) return@LaunchedEffect
        // A new completion during this delay cancels it, and the full 2000 ms linger starts over.
        delay(HOLD_LINGER_MS)
        hold.value = WearHoldInteraction.reduce(hold.value, WearHoldInteractionEvent.LingerExpired)
        // LingerExpired and FadeOutCompleted are separated by the 200 ms fade, so the overlay has
        // time to animate out before its state is final.
        delay(HOLD_FADE_MS)
        hold.value = WearHoldInteraction.reduce(hold.value, WearHoldInteractionEvent.FadeOutCompleted)
    }

    // Later children draw on top of earlier ones. The hold overlay, the mic guide and the toast
    // therefore sit above the face.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable(
                interactionSource = source,
                indication = null,
                onClick = {
                    when {
                        // A Click that follows a completed or interrupted hold only clears the
                        // claim. It never starts a recording, even if the state has already
                        // returned to Idle.
                        pressClaimedByHold.value -> pressClaimedByHold.value = false
                        visualState == WearRecorderVisualState.Idle -> onStartRequested()
                    }
                },
            ),
    ) {
        // 按可用尺寸推导屏幕比例；导航按钮按像素定锚。
        val scale = rememberWScreenScale(maxWidth, maxHeight)
        // The pad is converted from 44 dp using the current density. For example, 88 px at density
        // 2.0.
        val navAnchorPadPx = with(LocalDensity.current) { 44.dp.toPx() }
        // Recovering does not animate the ring, and neither does an inactive screen while
        // Recording.
        WFaceRing(
            config = WFaceRingConfig.BAKED,
            animating = visualState == WearRecorderVisualState.Recording && screenActive,
        )
        // The timer inputs come from presentation. The weekday and veil flags come from the
        // effective state.
        WFaceCenter(
            now,
            WRecorderScreenGate.weekdayVisible(effectiveState),
            presentation.timerVisible,
            presentation.elapsedMs,
            WFaceVeil.visible(effectiveState),
        )
        // If ctaTextRes returns null for this state, the idle call-to-action string is shown
        // instead.
        WFaceVeil(
            visible = WFaceVeil.visible(effectiveState),
            ctaText = stringResource(
                WFaceVeil.ctaTextRes(effectiveState) ?: R.string.w_idle_cta_text,
            ),
        )
        // Both buttons share one icon size: the smaller of the two screen scale factors times the
        // layout's nav icon size.
        if (showRecordingsNavButton) {
            // 左侧：近期录音。
            WFaceNavButton(
                icon = ImageVector.vectorResource(R.drawable.ic_wface_nav_list),
                contentDescription = stringResource(R.string.w_recordings_recent_title),
                onClick = onOpenRecordings,
                iconSize = (min(scale.sx, scale.sy) * WFaceLayout.navIconSize).dp,
                modifier = Modifier
                    .circularAnchor(
                        WFaceNavGeometry.leftAnchor(
                            canvasWidthPx = scale.wPx,
                            canvasHeightPx = scale.hPx,
                            sidePx = navAnchorPadPx,
                        ),
                    ),
            )
        }
        // 右侧：设置。
        WFaceNavButton(
            icon = ImageVector.vectorResource(R.drawable.ic_wface_nav_settings),
            contentDescription = stringResource(R.string.w_settings_title),
            onClick = onSettings,
            iconSize = (min(scale.sx, scale.sy) * WFaceLayout.navIconSize).dp,
            modifier = Modifier
                .circularAnchor(
                    WFaceNavGeometry.rightAnchor(
                        canvasWidthPx = scale.wPx,
                        canvasHeightPx = scale.hPx,
                        sidePx = navAnchorPadPx,
                    ),
                ),
        )
        // 按住指示：按压中以实时进度覆盖。
        val holdVisual = if (hold.value.isPressing) hold.value.copy(progress = pressProgress.value) else hold.value
        // Live progress replaces the stored progress only while pressing. Otherwise the overlay
        // shows whatever progress the hold state holds.
        WHoldOverlay(
            state = holdVisual,
            text = stringResource(R.string.w_hold_text),
        )
        // Whether the guide shows depends on the effective state together with the permission
        // flag.
        WMicDeniedGuide(
            visible = WMicDeniedGuide.shouldShow(
                visualState = effectiveState,
                permissionDenied = permissionDenied,
            ),
            onDismiss = onDismissMicGuide,
        )
        // The toast is composed last, so it draws above every other layer.
        WToast(
            message = toastMessage,
            onDismissed = onToastDismissed,
        )
    }
}

/** 按住满此时长即停录。 */
private const val HOLD_THRESHOLD_MS = 2000L
/** 进度累计采样间隔（约 30Hz）。 */
private const val PROGRESS_TICK_MS = 33L
/** 满阈值停录后的停留时长。 */
private const val HOLD_LINGER_MS = 2000L
/** 停留之后的淡出时长。 */
private const val HOLD_FADE_MS = 200L
