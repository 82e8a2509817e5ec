package net.allavan.update.core

/**
 * 一次检查的结果（密封层级）：
 * - [UpToDate] 没有可用更新；
 * - [Available] 有可用更新（附带 [UpdateInfo]）；
 * - [Failed] 检查失败（结构化原因）；
 * - [NotSupported] 当前实现不支持自更新。
 */
sealed class UpdateCheckResult {
    data class Available(val info: UpdateInfo) : UpdateCheckResult()
    /**
     * This is a single shared instance; test for it with `is` or equality.
     */
    object UpToDate : UpdateCheckResult()
    data class Failed(val reason: UpdateFailureReason) : UpdateCheckResult()
    object NotSupported : UpdateCheckResult()
}
