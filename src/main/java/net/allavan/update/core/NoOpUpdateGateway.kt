/*
 * Gateway that never updates: check always answers NotSupported whatever the trigger, status stays
 * Idle, and every other action returns at once with no effect.
 */
package net.allavan.update.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 空实现：检查永远返回 [UpdateCheckResult.NotSupported]、
 * 状态恒为 [UpdateStatus.Idle]，动作全部为 no-op。
 */
class NoOpUpdateGateway : UpdateGateway {
    /**
     * Kept private and exposed read-only below; nothing in this class assigns it, so status never
     * leaves Idle.
     */
    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    override val status: StateFlow<UpdateStatus> = _status.asStateFlow()
    override suspend fun check(trigger: CheckTrigger): UpdateCheckResult = UpdateCheckResult.NotSupported
    override suspend fun startDownload() = Unit
    override suspend fun cancel() = Unit
    override suspend fun installNow() = Unit
    override suspend fun reconcileAfterLaunch() = Unit
}
