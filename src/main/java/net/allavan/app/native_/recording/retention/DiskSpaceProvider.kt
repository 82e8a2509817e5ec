/*
 * Reports free bytes, whatever the source of the disk-space figure.
 */
package net.allavan.app.native_.recording.retention

interface DiskSpaceProvider {
    fun freeBytes(): Long
}
