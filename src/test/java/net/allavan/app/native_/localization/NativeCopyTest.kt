/*
 * Checks how NativeCopy.localizedContext picks a locale. A user-selected runtime locale wins.
 * Otherwise a user choice saved in AppLocaleStore applies. A saved locale that is not used returns
 * the same context. string fills a named placeholder from a pair.
 */
package net.allavan.app.native_.localization

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import net.allavan.app.native_.runtime.NativeRuntimeConfig
import net.allavan.app.wear.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeCopyTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * NativeRuntimeConfig is global, so it is reset after each test.
     */
    @After fun reset() = NativeRuntimeConfig.resetForTest()

    private fun language() = NativeCopy.localizedContext(ctx).resources.configuration.locales[0].language

    @Test
    fun copyFollowsTheUserSelectedSupportedLocaleAndFillsKeys() {
        NativeRuntimeConfig.configureEnvironment("ja-JP", "UTC", isUserSelected = true)
        assertEquals("ja", language())

        NativeRuntimeConfig.configureEnvironment("ja-JP", "UTC", isUserSelected = false)
        // With the runtime locale no longer user-selected, the saved "ko_KR" choice applies and
        // yields language "ko".
        AppLocaleStore.from(ctx).save("ko_KR", isUserSelected = true)
        assertEquals("ko", language())

        AppLocaleStore.from(ctx).save("fr", isUserSelected = true)
        // assertSame shows that no new context was created for "fr".
        assertSame(ctx, NativeCopy.localizedContext(ctx))

        assertEquals(
            "Recording stopped 5 min ago. Tap to start again.",
            NativeCopy.string(ctx, R.string.dead_man_switch_body_minutes, "minutes" to "5"),
        )
    }
}
