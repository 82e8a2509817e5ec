/*
 * Watches four device resources and turns them into ResourceSignal values passed to emitSignal.
 * Free disk space is polled in a coroutine. Memory trim callbacks, thermal status changes and
 * power-save broadcasts are registered on the context or PowerManager. start calls stop first, so
 * each source is registered once, and stop cancels the poll, unregisters each listener and clears
 * the stored references. This class only reports crossed thresholds; what happens next is up to
 * the emitSignal callback.
 */
package net.allavan.app.native_.recording.reliability

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.PowerManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.allavan.app.native_.recording.retention.DiskSpaceProvider

/// Android 资源监控
///
/// 4 信号源:
/// - 磁盘: 按 pollIntervalMs（默认 30s）轮询 diskProvider.freeBytes()
/// - 内存: ComponentCallbacks2.onTrimMemory TRIM_MEMORY_RUNNING_LOW+
/// - 热: PowerManager.OnThermalStatusChangedListener THERMAL_STATUS_SEVERE+
/// - 省电: BroadcastReceiver PowerManager.ACTION_POWER_SAVE_MODE_CHANGED
class ResourceMonitor(
    private val diskProvider: DiskSpaceProvider,
    private val context: Context,
    private val emitSignal: (ResourceSignal) -> Unit,
    private val scope: CoroutineScope,
    private val pollIntervalMs: Long = 30_000L,
) {
    /**
     * checkDisk tests these thresholds from the smallest up, so one reading emits at most one disk
     * signal.
     */
    companion object {
        private const val DISK_FATAL_BYTES = 10L * 1024 * 1024    // < 10MB 直接 fatal
        private const val DISK_CRITICAL_BYTES = 50L * 1024 * 1024 // < 50MB 滚动
        private const val DISK_WARN_BYTES = 200L * 1024 * 1024    // < 200MB warning
    }

    private var diskJob: Job? = null
    private var memoryCallback: ComponentCallbacks2? = null
    private var powerSaveReceiver: BroadcastReceiver? = null
    private var thermalListener: Any? = null   // API 29+ PowerManager.OnThermalStatusChangedListener

    /// 注册所有监控信号源
    fun start() {
        stop()   // 防重复
        startDiskPolling()
        registerMemoryCallback()
        registerThermalListener()
        registerPowerSaveReceiver()
    }

    /// 停止所有监控
    fun stop() {
        diskJob?.cancel(); diskJob = null
        unregisterMemoryCallback()
        unregisterThermalListener()
        unregisterPowerSaveReceiver()
    }

    /// 单次磁盘检查（测试可直调）
    fun checkDisk() {
        // If reading free space throws, nothing is emitted; the polling loop tries again after the
        // next interval.
        val free = try { diskProvider.freeBytes() } catch (e: Exception) { return }
        // Example: 30 MB free is not below 10 MB but is below 50 MB, so only DiskCritical50 is
        // emitted, and the return skips the warning check. 500 MB emits nothing.
        if (free < DISK_FATAL_BYTES) { emitSignal(ResourceSignal.DiskFatal10); return }
        if (free < DISK_CRITICAL_BYTES) { emitSignal(ResourceSignal.DiskCritical50); return }
        if (free < DISK_WARN_BYTES) emitSignal(ResourceSignal.DiskWarning200)
    }

    // ── 测试注入（模拟各信号）──

    fun testInjectMemoryWarning() = emitSignal(ResourceSignal.MemoryWarning)
    /**
     * These bypass the system sources and call emitSignal directly, so tests can drive any signal
     * without real device state.
     */
    fun testInjectThermalSevere() = emitSignal(ResourceSignal.ThermalSevere)
    fun testInjectThermalCritical() = emitSignal(ResourceSignal.ThermalCritical)
    fun testInjectPowerSave() = emitSignal(ResourceSignal.PowerSave)

    // ── 私有：磁盘轮询 ──

    private fun startDiskPolling() {
        // The first check runs at once, before any delay. While space stays below a threshold, the
        // same signal is emitted again on every poll until stop cancels the job.
        diskJob = scope.launch {
            while (isActive) {
                checkDisk()
                delay(pollIntervalMs)
            }
        }
    }

    // ── 私有：内存 ──

    private fun registerMemoryCallback() {
        val cb = object : ComponentCallbacks2 {
            override fun onTrimMemory(level: Int) {
                // TRIM_MEMORY_RUNNING_LOW and every higher level, including UI_HIDDEN and the
                // background levels, emit MemoryWarning. RUNNING_MODERATE and lower are ignored.
                if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
                    emitSignal(ResourceSignal.MemoryWarning)
                }
            }
            override fun onLowMemory() {
                emitSignal(ResourceSignal.MemoryWarning)
            }
            override fun onConfigurationChanged(newConfig: Configuration) {}
        }
        context.registerComponentCallbacks(cb)
        memoryCallback = cb
    }

    private fun unregisterMemoryCallback() {
        memoryCallback?.let {
            // Errors while unregistering are swallowed, so stop always goes on to clear the
            // reference and tear down the remaining sources.
            try { context.unregisterComponentCallbacks(it) } catch (e: Exception) {}
        }
        memoryCallback = null
    }

    // ── 私有：热 ──

    private fun registerThermalListener() {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        val listener = PowerManager.OnThermalStatusChangedListener { status ->
            when {
                // CRITICAL, EMERGENCY and SHUTDOWN all map to ThermalCritical, SEVERE maps to
                // ThermalSevere, and lower statuses emit nothing.
                status >= PowerManager.THERMAL_STATUS_CRITICAL -> emitSignal(ResourceSignal.ThermalCritical)
                status == PowerManager.THERMAL_STATUS_SEVERE -> emitSignal(ResourceSignal.ThermalSevere)
            }
        }
        pm.addThermalStatusListener(listener)
        thermalListener = listener
    }

    private fun unregisterThermalListener() {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        (thermalListener as? PowerManager.OnThermalStatusChangedListener)?.let {
            try { pm.removeThermalStatusListener(it) } catch (e: Exception) {}
        }
        thermalListener = null
    }

    // ── 私有：省电 ──

    private fun registerPowerSaveReceiver() {
        // 注册时若已是省电模式立即 emit
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // The broadcast only fires on a change, so a power-save mode that is already on at
        // registration is reported here.
        if (pm != null && pm.isPowerSaveMode) {
            emitSignal(ResourceSignal.PowerSave)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                // Only entering power-save emits. The broadcast for leaving it finds
                // isPowerSaveMode false and emits nothing.
                if (intent?.action == PowerManager.ACTION_POWER_SAVE_MODE_CHANGED) {
                    val manager = ctx?.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    if (manager != null && manager.isPowerSaveMode) {
                        emitSignal(ResourceSignal.PowerSave)
                    }
                }
            }
        }
        val filter = IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
        context.registerReceiver(receiver, filter)
        powerSaveReceiver = receiver
    }

    private fun unregisterPowerSaveReceiver() {
        powerSaveReceiver?.let {
            try { context.unregisterReceiver(it) } catch (e: Exception) {}
        }
        powerSaveReceiver = null
    }
}
