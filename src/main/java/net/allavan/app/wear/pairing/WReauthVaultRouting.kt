package net.allavan.app.wear.pairing

import net.allavan.app.native_.sweeper.DeleteOutcome

object WReauthVaultRouting {

    // A null or blank vault id on either side → KeepAll.
    fun decide(oldVaultId: String?, newVaultId: String?): WReauthOutcome {
        // Without both ids no owner change can be shown, so nothing is purged. For example, (null,
        // "v2") gives KeepAll.
        if (oldVaultId.isNullOrBlank() || newVaultId.isNullOrBlank()) {
            return WReauthOutcome.KeepAll
        }
        return if (oldVaultId == newVaultId) {
            WReauthOutcome.KeepAll
        } else {
            // Only the old vault is purged, e.g. ("v1", "v2") gives PurgeVault("v1").
            WReauthOutcome.PurgeVault(vaultId = oldVaultId)
        }
    }

    // Only segments whose vaultId == [vaultId]; segments with a null
    // or other vaultId are left out.
    fun segmentsToPurge(all: List<WSegmentOwner>, vaultId: String): List<String> =
        all.filter { it.vaultId == vaultId }.map { it.segmentId }

    // Post-loop summary: deleted count + whether any path failed, was
    // I/O-uncertain or was skipped. Keys are .aac paths.
    fun summarize(
        aacPaths: Collection<String>,
        outcomes: List<Pair<String, DeleteOutcome>>,
    ): Pair<Int, Boolean> {
        // For a duplicated path, toMap keeps the last outcome.
        val seen = outcomes.toMap()
        val deleted = aacPaths.count { seen[it] == DeleteOutcome.Deleted }
        // A path with no outcome counts as neither deleted nor uncertain. For example, 3 paths
        // with 2 Deleted and 1 missing give (2, false).
        val anyUncertain = aacPaths.any { p ->
            val o = seen[p]
            o == DeleteOutcome.Failed ||
                o == DeleteOutcome.IoUncertain ||
                o == DeleteOutcome.SkippedActive
        }
        return deleted to anyUncertain
    }
}
