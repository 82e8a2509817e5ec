/*
 * Satisfies the emitter contract with empty bodies, for code that needs an emitter but has no
 * listener for upload progress.
 */
package net.allavan.app.native_.upload

/** [UploadEventEmitter] that drops every event. */
object NoOpUploadEventEmitter : UploadEventEmitter {
    override fun onCompleted(uploadId: String, recordingId: String?, artifactId: String?) = Unit
    override fun onFailed(uploadId: String, errorCode: String, errorMessage: String) = Unit
    override fun onStateChanged(entry: UploadQueueEntry) = Unit
    override fun onQueueChanged(totalCount: Int, countsByState: Map<UploadEntryState, Int>) = Unit
}
