package net.allavan.app.native_.recording.retention

import java.io.File
import java.io.IOException

import net.allavan.app.native_.upload.UploadEntryState

/**
 * Upload states that count as in flight.
 */
internal val IN_FLIGHT_STATES: Set<UploadEntryState> = setOf(
  UploadEntryState.Pending,
  UploadEntryState.Uploading,
  UploadEntryState.FailedRecoverable,
)

/**
 * Resolves a path to its canonical form when the file system allows it,
 * returning the absolute path on any IOException.
 */
internal fun String.canonicalOrAbsolutePath(): String {
  // The canonical path resolves symlinks and ".." segments, so equal files compare equal. The
  // absolute fallback leaves those segments as written.
  return try { File(this).canonicalPath } catch (_: IOException) { File(this).absolutePath }
}
