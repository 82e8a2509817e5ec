/*
 * Gives the revision after the one passed in, or null at ULong.MAX_VALUE instead of wrapping.
 */
package net.allavan.app.native_.recording.presentation

object ListeningPresentationRevision {
    fun next(after: ULong): ULong? =
        if (after == ULong.MAX_VALUE) null else after + 1u
}
