/*
 * Two periodic session tick kinds, each scheduled as its own unique job.
 */
package net.allavan.app.wear.session

internal enum class TickKind { REFRESH, GRACE }
