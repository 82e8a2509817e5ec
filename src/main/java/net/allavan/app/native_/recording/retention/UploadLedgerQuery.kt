/*
 * Read-only lookup of upload records by segment filename; the scanner calls only stateOf.
 */
package net.allavan.app.native_.recording.retention

/** 只读的上传账本查询视图。 */
interface UploadLedgerQuery {
    /** 指定段文件名的最新 UploadState；无记录时返回 null。 */
    fun stateOf(filename: String): UploadState?

    fun retryFilenames(): Set<String>

    fun outstandingFilenames(): Set<String>
}
