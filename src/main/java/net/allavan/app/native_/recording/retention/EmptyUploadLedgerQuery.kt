/*
 * An upload ledger query that knows no files: no state, and no outstanding or retry filenames.
 */
package net.allavan.app.native_.recording.retention

object EmptyUploadLedgerQuery : UploadLedgerQuery {
    override fun stateOf(filename: String): UploadState? = null
    override fun outstandingFilenames(): Set<String> = emptySet()
    override fun retryFilenames(): Set<String> = emptySet()
}
