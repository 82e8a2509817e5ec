/*
 * Suspending lookup of one scope's retention policy snapshot, which may return null.
 */
package net.allavan.app.native_.recording.retention

interface RetentionPolicySource {
    suspend fun fetch(scope: OwnerScope): RetentionPolicySnapshot?
}
