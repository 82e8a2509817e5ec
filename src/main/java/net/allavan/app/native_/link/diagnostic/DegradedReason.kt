/*
 * Gives the reasons a PhaseDegraded event can carry.
 */
package net.allavan.app.native_.link.diagnostic

enum class DegradedReason {
    CDM_REJECTED,
    CDM_UNSUPPORTED,
}
