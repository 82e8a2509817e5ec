/*
 * Abstracts local recording storage: scanning lists recording items, and locating resolves an
 * identity key to a possibly null File.
 */
package net.allavan.app.wear.ui.list

import java.io.File
import net.allavan.app.native_.recording.local.LocalRecordingItem

interface WLocalRecordingSource {

    fun scan(): List<LocalRecordingItem>

    fun locate(identityKey: String): File?
}
