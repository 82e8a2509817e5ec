package net.allavan.app.native_.recording.reliability

/// 资源压力信号 7 个
enum class ResourceSignal {
    /**
     * ResourceMonitor emits at most one disk signal per check, the one with the lowest threshold
     * that matches.
     */
    DiskWarning200,           // < 200 MB 剩余 → Toast 弱提示
    DiskCritical50,           // < 50 MB 剩余 → 强制 rollover（reason diskPressure）
    DiskFatal10,              // < 10 MB 剩余 → fatalStop（lowStorageFatal）
    MemoryWarning,            // 系统内存警告 → 强制 rollover（reason memoryWarning）
    ThermalSevere,            // 热 SEVERE → 弱提示
    ThermalCritical,          // 热 CRITICAL 及以上 → 强制 rollover（reason thermalPressure）
    PowerSave,                // 省电模式 → 弱提示
}
