/*
 * Self-update contract: callers observe status and drive check, download, cancel, install and
 * post-launch reconcile as suspend calls.
 */
package net.allavan.update.core

import kotlinx.coroutines.flow.StateFlow

/**
 * 更新闸门：暴露更新状态流，以及检查、下载、取消、安装与启动后复核等动作。
 */
interface UpdateGateway {
    val status: StateFlow<UpdateStatus>
    suspend fun check(trigger: CheckTrigger): UpdateCheckResult
    suspend fun startDownload()
    suspend fun cancel()
    suspend fun installNow()
    suspend fun reconcileAfterLaunch()
}
