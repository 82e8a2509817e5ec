package net.allavan.app.native_.sweeper.handlers

import java.io.File
import net.allavan.app.native_.sweeper.CleanupAction
import net.allavan.app.native_.sweeper.CleanupDecision
import net.allavan.app.native_.sweeper.CleanupHandler
import net.allavan.app.native_.sweeper.SweepContext
import net.allavan.update.core.UPDATE_ARTIFACT_FILENAME_REGEX
import net.allavan.update.core.UPDATE_CACHE_DIR_NAME

/**
 * Removes stale self-update artifacts. A cached artifact is deleted when its parsed build number
 * is `<= currentBuildNumber` or when its name cannot be parsed; artifacts for a higher build are kept.
 */
class UpdateArtifactsCleanupHandler(
    private val cacheDir: File,
    private val currentBuildNumber: Long,
) : CleanupHandler {

    override val entityKind: String = "update_artifact"

    override suspend fun plan(context: SweepContext): List<CleanupDecision> {
        // Only regular files directly inside `app_update` are considered, and subdirectories are
        // skipped. A missing directory yields no decisions.
        val artifacts = File(cacheDir, UPDATE_CACHE_DIR_NAME)
            .listFiles { f -> f.isFile }
            ?: return emptyList()

        // Group 1 of the regex must capture the build number. toLongOrNull gives null for
        // non-digits or values beyond Long, and such names are deleted as unrecognized.
        return artifacts.map { file ->
            val buildNumber = UPDATE_ARTIFACT_FILENAME_REGEX
                .find(file.name)
                ?.groupValues
                ?.get(1)
                ?.toLongOrNull()
            // The first branch needs a non-null number. Example: with currentBuildNumber 120, an
            // artifact for 120 is deleted and one for 121 is kept with 0 bytes reported.
            when {
                // Parsable artifact for an already installed build.
                buildNumber != null && buildNumber <= currentBuildNumber -> CleanupDecision(
                    entityKind = entityKind,
                    reason = "update_installed",
                    path = file.path,
                    sizeEstimateBytes = file.length(),
                    action = CleanupAction.Delete,
                )
                // Name does not yield a build number.
                buildNumber == null -> CleanupDecision(
                    entityKind = entityKind,
                    reason = "unrecognized_artifact",
                    path = file.path,
                    sizeEstimateBytes = file.length(),
                    action = CleanupAction.Delete,
                )
                // Parsable but newer than installed → pending install, keep.
                else -> CleanupDecision(
                    entityKind = entityKind,
                    reason = "pending_install_higher_version",
                    path = file.path,
                    sizeEstimateBytes = 0L,
                    action = CleanupAction.Keep,
                )
            }
        }
    }
}
