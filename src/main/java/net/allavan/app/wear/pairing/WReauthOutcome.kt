package net.allavan.app.wear.pairing

// Re-auth vault routing outcome: whether the previously stored vault's
// local artefacts must be dropped after a re-pair.

sealed interface WReauthOutcome {
    /** Same owner, or no stored prior — nothing to drop. */
    data object KeepAll : WReauthOutcome

    /** Owner changed: drop all artefacts stamped with [vaultId]. */
    data class PurgeVault(val vaultId: String) : WReauthOutcome
}
