/*
 * Tests, under Robolectric, that Vault stores a value, returns it, and drops it when given null.
 * It also checks that a value becomes unreadable once the keystore alias "vault" is deleted,
 * though the stored preference stays. The second test checks that EncKeys for one group opens what
 * was sealed to its keys until they are wiped. The @Before step installs a fresh, empty software
 * keystore, so each test starts with no keys.
 */
package it.blackout.mesh

import android.content.Context
import android.security.keystore.SoftKeyStore
import androidx.test.core.app.ApplicationProvider
import java.security.KeyStore
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class VaultTest {
    private val c: Context = ApplicationProvider.getApplicationContext()

    @Before fun keystore() = SoftKeyStore.install()

    @Test fun valueIsWrittenReadDeletedAndUnreadableWithoutItsKey() {
        Vault.put(c, "groups", "record".toByteArray())
        assertEquals("record", String(Vault.get(c, "groups")!!))
        Vault.put(c, "groups", null)
        assertNull(Vault.get(c, "groups"))

        Vault.put(c, "history", byteArrayOf(1, 2, 3))
        // A wipe that took the keystore but not the file leaves the value unreadable.
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("vault")
        assertNull(Vault.get(c, "history"))
        // The preferences file named "vault" still holds the entry, so the null above comes from
        // the missing key and not from a missing record.
        assertTrue(c.getSharedPreferences("vault", 0).contains("history"))
    }

    @Test fun groupKeysOpenWhatIsSealedToThemUntilWiped() {
        val keys = EncKeys(c, "g1")
        val box = Hybrid.seal("hi".toByteArray(), P256.fromUncompressed(keys.currentPub())!!, keys.currentPq(),
            byteArrayOf(), byteArrayOf())!!
        // A second instance reads the same keys back from the vault and the keystore.
        assertArrayEquals("hi".toByteArray(), EncKeys(c, "g1").open(box, byteArrayOf(), byteArrayOf()))
        keys.wipe()
        // A new instance made after wipe can no longer open the box sealed before it.
        assertNull(EncKeys(c, "g1").open(box, byteArrayOf(), byteArrayOf()))
    }
}
