package net.allavan.app.native_.qamode

/**
 * QA 验收启动门禁。
 *
 * 由 intent extra 触发的录制编排 / 录音恢复探针须经双因子门禁：生产包须开启 QA 模式
 * （[QaModeStore]），且须携带显式 extra。门禁做成纯函数，便于用真值表单测验证。
 */
object QaLaunchGate {

    /** 触发自动开始录制的 intent extra。 */
    const val EXTRA_AUTOSTART_RECORD = "allavan_uitest_autostart_record"

    /** runId 标签 extra；须过 [ALLOWED_RUN_ID_CHARS] 字符集校验（仅字母数字与 `._-`，长度 ≤
     *  [RUN_ID_MAX_LENGTH]）。 */
    const val EXTRA_RUN_ID = "allavan_uitest_run_id"

    /** 自动 stop 延迟毫秒 extra；须落在 [AUTOSTOP_RANGE_MS] 内。 */
    const val EXTRA_AUTOSTOP_MS = "allavan_uitest_autostop_ms"

    /** 触发录音恢复探针的 intent extra；同样经双因子门禁。 */
    const val EXTRA_RECOVERY_PROBE = "allavan_uitest_recovery_probe"

    /** runId 长度上限。 */
    const val RUN_ID_MAX_LENGTH: Int = 96

    /** runId 字符集白名单——字母数字 + `.` `_` `-`；不接受中文 / 控制字符 / 路径分隔符。 */
    private val ALLOWED_RUN_ID_CHARS: Set<Char> =
        (('a'..'z') + ('A'..'Z') + ('0'..'9') + listOf('.', '_', '-')).toSet()

    /** 自动 stop 延迟允许范围（毫秒）：1 秒 ~ 24 小时。 */
    val AUTOSTOP_RANGE_MS: LongRange = 1000L..(24L * 60L * 60L * 1000L)

    /**
     * [parseConfig] 的解析结果：经字符集校验的 runId + 经范围校验的自动 stop 毫秒数。
     */
    data class QaScenarioConfig(val runId: String, val autostopMs: Long)

    /**
     * 是否拉起自动录制编排。
     *
     * @param isProd 当前是否为生产包。
     * @param qaModeEnabled QA 模式开关（[QaModeStore.isEnabled]）。
     * @param extraFlagPresent intent extra 是否命中（见 [extraFlagPresent]）。
     * @return 生产包须开启 QA 模式且 extra 命中；非生产包只看 extra 是否命中。
     */
    fun shouldAutostartRecording(
        isProd: Boolean,
        qaModeEnabled: Boolean,
        extraFlagPresent: Boolean,
    ): Boolean = passesDoubleFactorGate(isProd, qaModeEnabled, extraFlagPresent)

    /**
     * 是否拉起录音恢复探针——与 [shouldAutostartRecording] 同一道门禁。
     */
    fun shouldRunRecoveryProbe(
        isProd: Boolean,
        qaModeEnabled: Boolean,
        extraFlagPresent: Boolean,
    ): Boolean = passesDoubleFactorGate(isProd, qaModeEnabled, extraFlagPresent)

    /** 双因子共同真值表（autostart / recovery 共享）。 */
    private fun passesDoubleFactorGate(
        isProd: Boolean,
        qaModeEnabled: Boolean,
        extraFlagPresent: Boolean,
    ): Boolean {
        // Only a production build with QA mode off is vetoed outright; other builds never consult
        // QA mode, so the extra alone decides.
        if (isProd && !qaModeEnabled) return false
        // 生产包已确认 QA 模式开启；其余情况只看 extra 是否命中。
        return extraFlagPresent
    }

    /**
     * 归一 intent extra 是否呈现：仅 "1" / "true" / "yes"（大小写不敏感）算呈现；
     * null / 其余值一律不呈现。
     */
    fun extraFlagPresent(raw: String?): Boolean = when (raw?.lowercase()) {
        "1", "true", "yes" -> true
        else -> false
    }

    /**
     * 校验 runId 是否可用——空 / 超长 / 含非白名单字符一律 invalid。
     */
    fun validRunId(runId: String?): Boolean {
        if (runId == null) return false
        // An empty string is rejected separately, because all() on an empty string would return
        // true.
        if (runId.isEmpty()) return false
        // Length counts UTF-16 chars: 96 passes and 97 fails. Checking it first skips scanning
        // oversized input.
        if (runId.length > RUN_ID_MAX_LENGTH) return false
        return runId.all { it in ALLOWED_RUN_ID_CHARS }
    }

    /**
     * 解析 intent extra 得到 [QaScenarioConfig]：runId 须过 [validRunId]，autostopMs 须非 null
     * 且落在 [AUTOSTOP_RANGE_MS] 内；任一不满足返回 null。
     */
    fun parseConfig(runId: String?, autostopMs: Long?): QaScenarioConfig? {
        if (!validRunId(runId)) return null
        // A missing delay rejects the whole config. The range is inclusive, so 1000 passes and 999
        // returns null.
        if (autostopMs != null && autostopMs in AUTOSTOP_RANGE_MS) {
            // runId!! cannot throw here, since validRunId has already returned false for null.
            return QaScenarioConfig(runId!!, autostopMs)
        }
        return null
    }
}
