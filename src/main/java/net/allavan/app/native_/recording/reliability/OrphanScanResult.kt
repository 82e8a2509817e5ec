package net.allavan.app.native_.recording.reliability

/**
 * 孤儿扫描结果数据类。
 *
 * - `orphans`：未正常结束的录音分段
 * - `pendingUploads`：正常结束但上传未完成的分段
 */
data class OrphanScanResult(
    val orphans: List<OrphanRecording>,
    val pendingUploads: List<PendingUpload>,
)
