package net.allavan.app.wear.ui.list

import java.io.File
import net.allavan.app.native_.recording.local.LocalRecordingItem
import net.allavan.app.native_.recording.local.LocalRecordingScanner

/**
 * Production [WLocalRecordingSource] backed by a [LocalRecordingScanner];
 * [locate] resolves an identity key to the recording's file.
 */
class ProductionLocalRecordingSource(
    private val scanner: LocalRecordingScanner,
) : WLocalRecordingSource {
    override fun scan(): List<LocalRecordingItem> = scanner.scan()

    /**
     * Only the pair's first element, the file, is returned, and the result is null when no
     * recording has this key.
     */
    override fun locate(identityKey: String): File? = scanner.findByIdentityKey(identityKey)?.first
}
