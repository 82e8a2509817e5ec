/*
 * Expects UploadIdentityGuard.matches to accept only the exact current tenant and vault, and to
 * reject another vault, a null vault or an empty tenant.
 */
package net.allavan.app.native_.upload

import org.junit.Assert.assertEquals
import org.junit.Test

class UploadIdentityGuardTest {
    @Test
    fun onlyAFullExactCurrentIdentityMatches() {
        assertEquals(
            listOf(true, false, false, false),
            listOf("t" to "v", "t" to "w", "t" to null, "" to "v").map { (t, v) -> UploadIdentityGuard.matches("t", "v", t, v) },
        )
    }
}
