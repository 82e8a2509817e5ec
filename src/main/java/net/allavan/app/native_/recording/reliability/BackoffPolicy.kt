/*
 * Looks up the wait before each attempt in a fixed list of milliseconds and reports exhaustion
 * once the attempt count reaches the list length, so a caller loops while not exhausted and asks
 * for each attempt's delay.
 */
package net.allavan.app.native_.recording.reliability

/**
 * 有界退避表。
 *
 * 退避表为注入参数以便测试驱动；标准表见 [STANDARD_FOREGROUND_SCHEDULE_MS]。
 */
class BackoffPolicy(
    private val schedule: List<Long> = STANDARD_FOREGROUND_SCHEDULE_MS,
) {
    /** 第 [attempt] 次尝试前应等待的毫秒数（0 起计）；越界后钳制到表的首/尾项。 */
    fun delayForAttempt(attempt: Int): Long {
        // Negative attempts use the first entry and large ones the last: attempt 10 on the
        // eight-entry foreground table gives index 7, so 3000 ms.
        val index = attempt.coerceIn(0, schedule.lastIndex)
        return schedule[index]
    }

    /** 退避表总长度；[attempt] >= 该值时已耗尽。 */
    val maxAttempts: Int get() = schedule.size

    /** 已耗尽判定：尝试序号越过退避表尾即无下一档退避。 */
    fun isExhausted(attempt: Int): Boolean = attempt >= maxAttempts

    /**
     * Both tables have eight entries, so a policy built with either one is exhausted at attempt 8.
     */
    companion object {
        /** 默认（前台）退避表（毫秒）：首次即试，之后短间隔 + 有界退避。 */
        val STANDARD_FOREGROUND_SCHEDULE_MS: List<Long> =
            listOf(0L, 500L, 1_000L, 1_000L, 2_000L, 2_000L, 3_000L, 3_000L)

        /** 后台采用放宽的退避表。 */
        val STANDARD_BACKGROUND_SCHEDULE_MS: List<Long> =
            listOf(0L, 2_000L, 5_000L, 10_000L, 15_000L, 30_000L, 60_000L, 120_000L)
    }
}
