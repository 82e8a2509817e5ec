/*
 * Defines the closed set of diagnostic events that pairing code can report, and each event carries
 * the PairingPhase it belongs to. Because the interface is sealed, a `when` over BrokerDiagnostic
 * is exhaustive, so adding a subtype makes every such `when` handle it before it compiles.
 */
package net.allavan.app.native_.link.diagnostic

import net.allavan.app.native_.link.protocol.PairingError

sealed interface BrokerDiagnostic {
    val phase: PairingPhase

    /**
     * Every subtype is a data class, so two events with identical fields compare equal and
     * deduplicating a list collapses the repeats.
     */
    data class PhaseEntered(
        override val phase: PairingPhase,
        val elapsedMillis: Long,
    ) : BrokerDiagnostic

    data class Completed(
        override val phase: PairingPhase,
        val totalElapsedMillis: Long,
    ) : BrokerDiagnostic

    data class PhaseFailed(
        override val phase: PairingPhase,
        val error: PairingError,
        val attempt: Int,
    ) : BrokerDiagnostic

    data class PhaseDegraded(
        override val phase: PairingPhase,
        val reason: DegradedReason,
    ) : BrokerDiagnostic

    data class RegistryLookup(
        override val phase: PairingPhase,
        val fingerprint: String,
        val knownCount: Int,
        val matched: Boolean,
    ) : BrokerDiagnostic

    data class RegistrySnapshot(
        override val phase: PairingPhase,
        val sdkInt: Int,
        val serviceAvailable: Boolean,
        val applicationContextCount: Int,
        val applicationContextNullMacCount: Int,
        val applicationContextQueryFailed: Boolean,
        val activityContextAvailable: Boolean,
        val activityContextCount: Int,
        val activityContextQueryFailed: Boolean,
    ) : BrokerDiagnostic

    data class PeerObserved(
        override val phase: PairingPhase,
        val fingerprint: String,
    ) : BrokerDiagnostic
}
