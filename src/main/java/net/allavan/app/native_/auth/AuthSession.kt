/*
 * Holds a session's tokens, expiry, base URL and three slot strings, and converts it to and from a
 * string-keyed map. toMap stores expiresAt as a seconds-precision UTC string built by
 * formatSeconds, and fromMap reads it back with Instant.parse. fromMap returns null instead of
 * throwing when an entry is missing, has the wrong type or cannot be parsed.
 */
package net.allavan.app.native_.auth

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Stored auth session: tokens, expiry, base URL and slot identifiers.
 *
 * expiresAt is encoded as `yyyy-MM-dd'T'HH:mm:ss'Z'`: UTC, seconds
 * precision, always the literal `Z` suffix. The instant is truncated to
 * seconds before formatting.
 */
data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Instant,
    val baseUrl: String,
    val slotConnectionType: String,
    val slotDpUnitId: String,
    val slotTenantId: String,
) {
    /**
     * Every value in the map is a String, so the map can go through a JSON object and come back
     * with each entry still matching the casts in fromMap.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "accessToken" to accessToken,
        "refreshToken" to refreshToken,
        "expiresAt" to formatSeconds(expiresAt),
        "baseUrl" to baseUrl,
        "slotConnectionType" to slotConnectionType,
        "slotDpUnitId" to slotDpUnitId,
        "slotTenantId" to slotTenantId,
    )

    companion object {
        // Formatter built once. UTC zone forced so the trailing `Z` is real.
        private val SECONDS_FMT: DateTimeFormatter =
            DateTimeFormatter
                .ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
                .withZone(ZoneOffset.UTC)

        fun formatSeconds(instant: Instant): String {
            // Truncation drops the fraction rather than rounding, so an instant 1.9 seconds past a
            // minute formats with seconds 01.
            val truncated = instant.truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
            return SECONDS_FMT.format(truncated)
        }

        // Checks run in order, and the first failure returns null. The tokens and base URL must be
        // non-blank. The three slot strings are only type-checked, so empty slot values are
        // accepted.
        fun fromMap(map: Map<String, Any?>): AuthSession? {
            val access = (map["accessToken"] as? String)?.takeIf { it.isNotBlank() } ?: return null
            val refresh = (map["refreshToken"] as? String)?.takeIf { it.isNotBlank() } ?: return null
            val expiresRaw = map["expiresAt"] as? String ?: return null
            // Instant.parse accepts the trailing-Z form that formatSeconds writes. A malformed
            // value becomes null here instead of an exception.
            val expires = runCatching { Instant.parse(expiresRaw) }.getOrNull() ?: return null
            val baseUrl = (map["baseUrl"] as? String)?.takeIf { it.isNotBlank() } ?: return null
            val slotConnection = map["slotConnectionType"] as? String ?: return null
            val slotUnit = map["slotDpUnitId"] as? String ?: return null
            val slotTenant = map["slotTenantId"] as? String ?: return null
            return AuthSession(
                accessToken = access,
                refreshToken = refresh,
                expiresAt = expires,
                baseUrl = baseUrl,
                slotConnectionType = slotConnection,
                slotDpUnitId = slotUnit,
                slotTenantId = slotTenant,
            )
        }
    }
}
