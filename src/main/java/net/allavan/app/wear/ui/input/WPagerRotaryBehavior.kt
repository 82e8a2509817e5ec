package net.allavan.app.wear.ui.input

import androidx.compose.foundation.gestures.Orientation
import androidx.wear.compose.foundation.pager.PagerState
import androidx.wear.compose.foundation.rotary.RotaryScrollableBehavior
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.ranges.coerceIn

/**
 * Пауза между событиями оси, после которой начинается новый жест.
 */
const val GESTURE_IDLE_GAP_MS = 200L

/**
 * Доля размера страницы, которую должна набрать сумма дельт жеста для перелистывания.
 */
const val PAGE_THRESHOLD_FRACTION = 0.35f

private const val NO_LIMIT_DIRECTION = 0
private const val NO_PREVIOUS_EVENT = -1L

/**
 * Накапливает дельты оси в пределах одного жеста и листает на одну страницу,
 * когда сумма по модулю достигает [thresholdFraction] от размера страницы.
 */
internal class WPagerRotaryAccumulator(
    private val gestureIdleGapMs: Long = GESTURE_IDLE_GAP_MS,
    private val thresholdFraction: Float = PAGE_THRESHOLD_FRACTION,
) {
    private var accumulatedPx = 0f
    private var limitNotifiedDirection = NO_LIMIT_DIRECTION
    private var previousEventTimeMs = NO_PREVIOUS_EVENT

    fun onRotaryDelta(
        timestampMillis: Long,
        delta: Float,
        pageSizePx: Int,
        currentPage: Int,
        pageCount: Int,
    ): WPagerRotaryDecision {
        // With no layout yet or an empty pager, nothing is accumulated and the gesture timer is
        // not advanced.
        if (pageSizePx <= 0 || pageCount <= 0) return WPagerRotaryDecision.None
        // For example, a 300 px page × 0.35 gives 105 px.
        val thresholdPx = pageSizePx * thresholdFraction
        // A zero or negative fraction would let every delta pass the threshold, so it is rejected.
        if (thresholdPx <= 0f) return WPagerRotaryDecision.None
        // Пауза между событиями дольше [gestureIdleGapMs] начинает новый жест:
        // сумма и направление сообщённого обрыва сбрасываются.
        if (
            previousEventTimeMs == NO_PREVIOUS_EVENT ||
            timestampMillis - previousEventTimeMs > gestureIdleGapMs
        ) {
            accumulatedPx = 0f
            limitNotifiedDirection = NO_LIMIT_DIRECTION
        }
        // The timer is updated on every event, so the gap is measured from the last event. A
        // continuous turn stays one gesture however long it lasts.
        previousEventTimeMs = timestampMillis

        accumulatedPx += delta
        if (abs(accumulatedPx) < thresholdPx) return WPagerRotaryDecision.None

        val direction = if (accumulatedPx > 0f) {
            1
        } else {
            -1
        }
        // Overshoot is discarded, so each further page needs the full threshold again, including
        // at the edge.
        accumulatedPx = 0f
        val target = (currentPage + direction).coerceIn(0, pageCount - 1)
        return if (target == currentPage) {
            // Обрыв на крайней странице сообщается один раз на направление.
            if (limitNotifiedDirection == direction) {
                WPagerRotaryDecision.None
            } else {
                limitNotifiedDirection = direction
                WPagerRotaryDecision.AtLimit
            }
        } else {
            // Leaving the edge re-arms the limit notice for both directions.
            limitNotifiedDirection = NO_LIMIT_DIRECTION
            WPagerRotaryDecision.FlipTo(targetPage = target)
        }
    }
}

/**
 * Поведение оси для листальщика: перелистывает по одной странице по решениям
 * [WPagerRotaryAccumulator].
 */
internal class WPagerRotaryBehavior(
    private val pagerState: PagerState,
    private val onPageFlip: () -> Unit = {},
    private val onLimit: () -> Unit = {},
    private val accumulator: WPagerRotaryAccumulator = WPagerRotaryAccumulator(),
) : RotaryScrollableBehavior {

    /**
     * Пока идёт анимация перелистывания, события оси игнорируются.
     */
    private var flipInFlight = false

    override suspend fun CoroutineScope.performScroll(
        timestampMillis: Long,
        delta: Float,
        inputDeviceId: Int,
        orientation: Orientation,
    ) {
        // Events during the animation are dropped before the accumulator, so they never count
        // toward the next flip.
        if (flipInFlight) return
        when (
            val decision = accumulator.onRotaryDelta(
                timestampMillis = timestampMillis,
                delta = delta,
                pageSizePx = pagerState.layoutInfo.pageSize,
                currentPage = pagerState.currentPage,
                pageCount = pagerState.pageCount,
            )
        ) {
            WPagerRotaryDecision.None -> Unit
            WPagerRotaryDecision.AtLimit -> onLimit()
            is WPagerRotaryDecision.FlipTo -> {
                // The flag is set before launching, so events arriving before the coroutine starts
                // are dropped too.
                flipInFlight = true
                onPageFlip()
                // Анимация идёт в отдельной корутине; флаг снимается по её завершении.
                launch {
                    try {
                        pagerState.animateScrollToPage(decision.targetPage)
                    } finally {
                        // The flag is cleared in finally, so it is also cleared on cancellation.
                        // Otherwise rotary input would stay blocked.
                        flipInFlight = false
                    }
                }
            }
        }
    }
}
