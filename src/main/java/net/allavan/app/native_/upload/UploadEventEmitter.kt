package net.allavan.app.native_.upload

/**
 * 上传队列事件发射接口。
 */
interface UploadEventEmitter {
    /**
     * 上传成功。
     *
     * @param uploadId 本地队列 id（`UploadQueueEntry.uploadId`）。
     * @param recordingId 服务端返回的 recording id。
     * @param artifactId 服务端返回的 artifact id。
     */
    fun onCompleted(uploadId: String, recordingId: String?, artifactId: String?)

    /** 上传失败。 */
    fun onFailed(uploadId: String, errorCode: String, errorMessage: String)

    /** 单条 entry 状态变化。 */
    fun onStateChanged(entry: UploadQueueEntry)

    /**
     * 队列整体计数变化。
     *
     * `countsByState` 是按 [UploadEntryState] 分组的条目数。
     */
    fun onQueueChanged(totalCount: Int, countsByState: Map<UploadEntryState, Int>)
}
