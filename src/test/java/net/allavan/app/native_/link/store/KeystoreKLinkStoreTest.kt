/*
 * Writes two 32-byte link keys under separate peer ids, then reads one back through a second store
 * instance. Clearing one peer leaves the other intact, and clearAll removes what remains.
 */
package net.allavan.app.native_.link.store

import net.allavan.stubs.AndroidKeyStoreStandIn
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeystoreKLinkStoreTest {
    @Test
    fun kLinkIsWrittenReadAndCleared() {
        AndroidKeyStoreStandIn.install()
        val store = KeystoreKLinkStore(ApplicationProvider.getApplicationContext())
        val a = ByteArray(32) { it.toByte() }
        val b = ByteArray(32) { (it * 3).toByte() }
        assertTrue(store.write("peer-a", a))
        assertTrue(store.write("peer-b", b))
        // A new instance reads the key, so it comes from storage rather than the writing instance.
        assertArrayEquals(a, KeystoreKLinkStore(ApplicationProvider.getApplicationContext()).read("peer-a"))
        store.clear("peer-a")
        assertNull(store.read("peer-a"))
        assertArrayEquals(b, store.read("peer-b"))
        store.clearAll()
        assertNull(store.read("peer-b"))
    }
}
