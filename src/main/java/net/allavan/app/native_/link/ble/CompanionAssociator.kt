package net.allavan.app.native_.link.ble

import java.util.Locale

import net.allavan.app.native_.link.diagnostic.BrokerDiagnostic
import net.allavan.app.native_.link.diagnostic.PairingPhase
import net.allavan.app.native_.link.diagnostic.PeerFingerprint

/**
 * Wires [AssociationRegistry] to the association call.
 *
 * On contact with a peer, checks the registry first. A peer whose address is
 * already there (case-insensitive) yields [AssociationResult.AlreadyAssociated];
 * otherwise [associate] is called and its result returned.
 */
class CompanionAssociator(
    private val registry: AssociationRegistry,
    /** Reports the registry lookup (entry count and whether the peer was found). */
    private val diagnostics: (BrokerDiagnostic) -> Unit = {},
    private val associate: suspend (deviceAddress: String, deviceName: String) -> AssociationResult,
) {
    suspend fun ensureAssociated(address: String, deviceName: String): AssociationResult {
        // Both sides are lowercased with Locale.ROOT, so the match does not depend on the device
        // locale and "AA:BB" matches "aa:bb".
        val key = address.lowercase(Locale.ROOT)
        val mirror = registry.existingAddresses()
        val mirrorHit = mirror.any { it.lowercase(Locale.ROOT) == key }
        // Reported before the branch, so both hits and misses are logged, with a fingerprint
        // instead of the raw address.
        diagnostics(
            BrokerDiagnostic.RegistryLookup(
                PairingPhase.CDM_ASSOCIATING,
                PeerFingerprint.of(address),
                knownCount = mirror.size,
                matched = mirrorHit,
            ),
        )
        // On a hit, associate is not called.
        if (mirrorHit) return AssociationResult.AlreadyAssociated
        return associate(address, deviceName)
    }
}
