/*
 * Schedules background upload work for a given upload id.
 */
package net.allavan.app.native_.upload

interface WorkScheduler {
    fun enqueue(uploadId: String)
}
