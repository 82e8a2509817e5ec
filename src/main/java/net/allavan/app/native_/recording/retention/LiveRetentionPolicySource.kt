/*
 * Fetches a tenant's retention policy from the server as a snapshot. fetch needs a non-blank base
 * URL and an access token. It sends a GET to the tenant's retention endpoint with a bearer header
 * and parses a 200 body, stamped with the clock time. A missing input, a thrown exception, a
 * non-200 status or a malformed body each yield null rather than an error.
 */
package net.allavan.app.native_.recording.retention

import net.allavan.app.native_.upload.UploadAuthProvider
import net.allavan.app.native_.upload.UploadHttpResponse

import org.json.JSONException
import org.json.JSONObject

class LiveRetentionPolicySource(
    private val baseUrlProvider: () -> String?,
    private val authProvider: UploadAuthProvider,
    private val http: RetentionHttpGet,
    private val clock: () -> Long = System::currentTimeMillis,
) : RetentionPolicySource {

    override suspend fun fetch(scope: OwnerScope): RetentionPolicySnapshot? {
        val baseUrl = baseUrlProvider() ?: return null
        if (baseUrl.isBlank()) return null
        val token = try {
            authProvider.validAccessToken()
        } catch (_: Exception) {
            null
        } ?: return null
        // trimEnd avoids a double slash, so base "b/" with tenant 7 gives
        // "b/tenants/7/recording-retention".
        val url = baseUrl.trimEnd('/') + "/tenants/" + scope.tenantId + "/recording-retention"
        val response: UploadHttpResponse = try {
            http.get(url, mapOf("Authorization" to "Bearer $token"))
        } catch (_: Exception) {
            null
        } ?: return null
        if (response.statusCode != 200) return null
        return parseSnapshot(scope, response.body, clock())
    }

    private fun parseSnapshot(
        scope: OwnerScope,
        body: String?,
        checkedAtMs: Long,
    ): RetentionPolicySnapshot? {
        if (body.isNullOrBlank()) return null
        return try {
            val json = JSONObject(body)
            val revision = json.optLong("revision", -1L)
            val throughRevision = json.optLong("local_purge_through_revision", -1L)
            // Both revisions must be present and at least 1, because optLong's -1 default marks a
            // missing field.
            if (revision < 1L || throughRevision < 1L) return null
            // The key must exist and be non-null; a non-boolean value still makes getBoolean throw
            // JSONException, which is caught below.
            if (!json.has("effective_local") || json.isNull("effective_local")) return null
            RetentionPolicySnapshot(
                scope = scope,
                revision = revision,
                effectiveLocal = json.getBoolean("effective_local"),
                purgeThrough = throughRevision,
                checkedAtMs = checkedAtMs,
            )
        } catch (_: JSONException) {
            null
        }
    }
}
