package net.allavan.app.native_.recording.reliability

import net.allavan.app.native_.recording.model.CloseReason
import net.allavan.app.native_.recording.model.FailureReason

/// 资源压力信号 → 处理动作映射
///
/// when signal → action 全枚举
object ResourcePressure {
    /**
     * The when has no else branch, so a new ResourceSignal value will not compile until it is
     * mapped here. Only DiskFatal10 stops recording. The other severe signals roll over.
     */
    fun translate(signal: ResourceSignal): PressureAction = when (signal) {
        // 磁盘 200 MB: 弱 Toast
        ResourceSignal.DiskWarning200 -> PressureAction.Toast("disk_warning_200")
        // 磁盘 50 MB: 强制 rollover（reason diskPressure）
        ResourceSignal.DiskCritical50 -> PressureAction.Rollover(CloseReason.RolloverDiskPressure)
        // 磁盘 10 MB: fatalStop（lowStorageFatal）
        ResourceSignal.DiskFatal10 -> PressureAction.FatalStop(FailureReason.LowStorageFatal)
        // 内存警告 → rollover（reason memoryWarning）
        ResourceSignal.MemoryWarning -> PressureAction.Rollover(CloseReason.RolloverMemoryWarning)
        // 热 severe: 弱 Toast
        ResourceSignal.ThermalSevere -> PressureAction.Toast("thermal_severe")
        // 热 critical: 强制 rollover（reason thermalPressure）
        ResourceSignal.ThermalCritical -> PressureAction.Rollover(CloseReason.RolloverThermalPressure)
        // 省电: 弱 Toast
        ResourceSignal.PowerSave -> PressureAction.Toast("power_save")
    }
}
