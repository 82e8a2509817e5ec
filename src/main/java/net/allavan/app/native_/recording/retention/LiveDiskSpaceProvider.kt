/*
 * Reads the free bytes available to apps on the volume holding dir, using StatFs.
 */
package net.allavan.app.native_.recording.retention

import android.os.StatFs

import java.io.File

class LiveDiskSpaceProvider(private val dir: File) : DiskSpaceProvider {
    override fun freeBytes(): Long = StatFs(dir.path).availableBytes
}
