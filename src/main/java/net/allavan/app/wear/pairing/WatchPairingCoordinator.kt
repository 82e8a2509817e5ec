/*
 * Runs one pairing session on the watch and turns its result into local state. It first resolves
 * the peer address into a fingerprint, then drives a PairingResponder over the shared transport.
 * During the run the responder calls back to show the SAS and to redeem the pairing payload into
 * an authenticated session stored by AuthManager. On success the link key is written to KLinkStore
 * under the fingerprint and the session machine is notified. On failure the key may be cleared,
 * and protocol diagnostics go to the tagged log throughout.
 */
package net.allavan.app.wear.pairing

import net.allavan.app.native_.auth.AuthManager
import net.allavan.app.native_.link.diagnostic.BrokerDiagnostic
import net.allavan.app.native_.link.diagnostic.PeerFingerprint
import net.allavan.app.native_.link.protocol.PairingError
import net.allavan.app.native_.link.protocol.PairingOutcome
import net.allavan.app.native_.link.protocol.PairingResponder
import net.allavan.app.native_.link.session.WatchSessionMachine
import net.allavan.app.native_.link.store.KLinkStore
import net.allavan.app.native_.link.transport.LinkTransport
import net.allavan.app.native_.logging.AppLog

/**
 * Maps the pure pairing responder onto Wear storage and authentication.
 */
class WatchPairingCoordinator(
    private val transport: LinkTransport,
    private val kLinkStore: KLinkStore,
    private val deviceSessionClient: DeviceSessionClient,
    private val authManager: AuthManager,
    private val sessionMachine: WatchSessionMachine,
    private val installationId: String,
    private val deviceName: String,
    private val peerAddressSource: () -> String?,
) {
    /**
     * Every log event in this class goes through this tagged logger, including those emitted by
     * the diagnostics sink.
     */
    private val log = AppLog.tag("wear.pairing")

    /**
     * This is the diagnostic sink handed to each PairingResponder, and each BrokerDiagnostic
     * subtype becomes one structured log event. PhaseDegraded, RegistrySnapshot and RegistryLookup
     * are logged at warn level under event names marked unexpected, while the other four subtypes
     * use the normal pairing event names.
     */
    private val diagnostics: (BrokerDiagnostic) -> Unit = { diagnostic ->
        when (diagnostic) {
            is BrokerDiagnostic.PhaseEntered -> log.info(
                "wear.pairing_phase_entered",
                mapOf(
                    "phase" to diagnostic.phase.name,
                    "elapsed_ms" to diagnostic.elapsedMillis,
                ),
            )
            is BrokerDiagnostic.PhaseFailed -> log.warn(
                "wear.pairing_phase_failed",
                mapOf(
                    "phase" to diagnostic.phase.name,
                    "error" to diagnostic.error.bridgeCode,
                    "attempt" to diagnostic.attempt,
                ),
            )
            is BrokerDiagnostic.PeerObserved -> log.info(
                "wear.pairing_peer_observed",
                mapOf(
                    "phase" to diagnostic.phase.name,
                    "fingerprint" to diagnostic.fingerprint,
                ),
            )
            is BrokerDiagnostic.Completed -> log.info(
                "wear.pairing_completed",
                mapOf(
                    "phase" to diagnostic.phase.name,
                    "total_elapsed_ms" to diagnostic.totalElapsedMillis,
                ),
            )
            is BrokerDiagnostic.PhaseDegraded -> log.warn(
                "wear.pairing_unexpected_phase_degraded",
                mapOf("phase" to diagnostic.phase.name, "reason" to diagnostic.reason.name),
            )
            is BrokerDiagnostic.RegistrySnapshot -> log.warn(
                "wear.pairing_unexpected_registry_snapshot",
                mapOf("phase" to diagnostic.phase.name),
            )
            is BrokerDiagnostic.RegistryLookup -> log.warn(
                "wear.pairing_unexpected_registry_lookup",
                mapOf("phase" to diagnostic.phase.name, "fingerprint" to diagnostic.fingerprint),
            )
        }
    }

    /**
     * This suspends until the responder finishes, and onSas receives the short authentication
     * string for display. The returned run always carries an outcome, and its peerId is null only
     * when no peer address was available.
     */
    suspend fun runPairingMode(onSas: (String) -> Unit): WatchPairingRun {
        val peerAddress = peerAddressSource()
        // Without an address there is no fingerprint to key storage by, so the run fails as
        // LINK_LOST before any responder is created.
        if (peerAddress == null) {
            log.warn("wear.pairing_no_peer_address")
            return WatchPairingRun(PairingOutcome.Failure(PairingError.LINK_LOST), null)
        }
        // The fingerprint, not the raw address, is what gets logged and used as the KLinkStore
        // key.
        val peerId = PeerFingerprint.of(peerAddress)
        log.info("wear.pairing_started", mapOf("fingerprint" to peerId))

        // A fresh responder is built for every run, and it shares the coordinator's transport and
        // diagnostics sink.
        val responder = PairingResponder(transport, diagnostics)
        // The redeem lambda returns true only when the payload's code was exchanged for a session
        // and AuthManager stored that session. A null session and a failed store each return
        // false, and each logs its own event.
        val outcome = responder.run(
            showSas = { sas -> onSas(sas) },
            redeem = { payload ->
                val session = deviceSessionClient.redeem(
                    dpUnitUrl = payload.dpUnitUrl,
                    code = payload.code,
                    fcmToken = null,
                    installationId = installationId,
                    expectedTenantId = payload.tenantId,
                )
                if (session == null) {
                    log.warn("wear.pairing_redeem_failed")
                    false
                } else if (authManager.store(session)) {
                    true
                } else {
                    log.error("wear.pairing_session_persist_failed")
                    false
                }
            },
        )

        val finalOutcome = when (outcome) {
            is PairingOutcome.Success -> {
                // A new pairing replaces whatever a previous peer left behind.
                kLinkStore.clearAll()
                // For example, if clearAll removed a previous peer's key and this write then
                // fails, the Success becomes LOCAL_STORE_WRITE_FAILED. No link key is then stored
                // at all, while the session redeemed earlier remains in AuthManager.
                if (!kLinkStore.write(peerId, outcome.kLink)) {
                    log.error("wear.pairing_klink_persist_failed", mapOf("fingerprint" to peerId))
                    PairingOutcome.Failure(PairingError.LOCAL_STORE_WRITE_FAILED)
                } else {
                    // The session machine is told about the pairing only after the link key has
                    // been persisted.
                    sessionMachine.onPairingSucceeded()
                    log.info("wear.pairing_succeeded", mapOf("fingerprint" to peerId))
                    outcome
                }
            }
            is PairingOutcome.Failure -> {
                // Only this peer's key is cleared, and only for errors flagged destroysKLink;
                // other failures leave stored keys untouched.
                if (outcome.error.destroysKLink) kLinkStore.clear(peerId)
                log.warn(
                    "wear.pairing_failed",
                    mapOf(
                        "error" to outcome.error.bridgeCode,
                        "retryable" to outcome.error.retryable,
                        "klink_destroyed" to outcome.error.destroysKLink,
                        "fingerprint" to peerId,
                    ),
                )
                outcome
            }
        }
        return WatchPairingRun(finalOutcome, peerId)
    }
}
