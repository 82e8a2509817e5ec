/*
 * Checks that AccessTokenSubject.userId reads the unverified sub claim. A string sub is trimmed,
 * while a numeric sub, a non-JSON payload and a token without dots all give null.
 */
package net.allavan.app.native_.auth

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessTokenSubjectTest {
    /**
     * Only the payload segment is real: it is base64url without padding, and the header and
     * signature are fixed text.
     */
    private fun jwt(payload: String) =
        "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray()) + ".sig"

    @Test
    fun userIdIsTheUnverifiedSubClaim() {
        assertEquals(
            listOf("user-7", null, null, null),
            listOf(jwt("""{"sub":" user-7 "}"""), jwt("""{"sub":42}"""), jwt("not json"), "opaque-token")
                .map { AccessTokenSubject.userId(it) },
        )
    }
}
