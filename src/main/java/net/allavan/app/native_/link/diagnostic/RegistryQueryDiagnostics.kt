package net.allavan.app.native_.link.diagnostic

/**
 * Result of one registry-query attempt assembled from two injected queries
 * (app context, optional activity context), so the assembly runs without a
 * live `PackageManager`.
 *
 * A throwing [buildRegistryQueryDiagnostics] app-context query still yields a
 * non-null [snapshot] that records the failure, with counts only, instead of
 * propagating the exception. [peerFingerprints] holds [PeerFingerprint.of] of
 * each non-null resolved entry.
 */
data class RegistryQueryDiagnostics(
    val addresses: List<String>,
    val snapshot: BrokerDiagnostic.RegistrySnapshot,
    val peerFingerprints: List<String>,
)

/**
 * Diagnostics for a phase in which the registry could not be queried at all:
 * no addresses, no fingerprints and a snapshot marked unavailable with zero counts.
 */
fun buildUnavailableRegistrySnapshot(
    phase: PairingPhase,
    sdkInt: Int,
): RegistryQueryDiagnostics =
    RegistryQueryDiagnostics(
        addresses = emptyList(),
        snapshot = BrokerDiagnostic.RegistrySnapshot(
            phase,
            sdkInt,
            false,
            0,
            0,
            false,
            false,
            0,
            false,
        ),
        peerFingerprints = emptyList(),
    )

/**
 * Each query runs at most once. An exception from either query is caught and recorded in the
 * snapshot instead of being thrown.
 */
fun buildRegistryQueryDiagnostics(
    phase: PairingPhase,
    sdkInt: Int,
    applicationContextQuery: () -> List<String?>,
    activityContextQuery: (() -> List<String?>)?,
): RegistryQueryDiagnostics {
    val appResult = runCatching { applicationContextQuery() }
    val appEntries = appResult.getOrElse { emptyList() }
    val appQueryThrew = appResult.isFailure
    val appNonNull = appEntries.filterNotNull()
    /**
     * Null entries are counted but dropped. For example, [a, null, b] gives a size of 3, a null
     * count of 1 and addresses [a, b].
     */
    val appNullCount = appEntries.size - appNonNull.size

    val activityQueried = activityContextQuery != null
    val activityResult = activityContextQuery?.let { query -> runCatching { query() } }
    val activityThrew = activityResult?.isFailure ?: false
    /**
     * The activity query contributes only a count, with nulls included. An absent or throwing
     * activity query counts 0.
     */
    val activityCount = activityResult?.getOrNull()?.size ?: 0

    /**
     * Availability is true even when the app query threw, which keeps this apart from
     * buildUnavailableRegistrySnapshot.
     */
    val snapshot = BrokerDiagnostic.RegistrySnapshot(
        phase,
        sdkInt,
        true,
        appEntries.size,
        appNullCount,
        appQueryThrew,
        activityQueried,
        activityCount,
        activityThrew,
    )
    /**
     * Fingerprints are index-aligned with addresses.
     */
    val fingerprints = appNonNull.map { PeerFingerprint.of(it) }
    return RegistryQueryDiagnostics(
        addresses = appNonNull,
        snapshot = snapshot,
        peerFingerprints = fingerprints,
    )
}
