/*
 * Enumerates four delete results: success, skipped active, partially failed, and nothing.
 */
package net.allavan.app.wear.ui.list

internal enum class WDeleteClassification {
    Success,
    SkippedActive,
    PartialFailed,
    Nothing,
}
