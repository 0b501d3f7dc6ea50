package it.blackout.mesh

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.security.keystore.SoftKeyStore
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import nostr.Relay
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.torproject.jni.TorService

/** The app's code through the scanner and Tor stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LinksTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun idle(ms: Long) {
        repeat((ms / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    @After fun stop() {
        Tor.stop(app)
        MeshEngine.halt(true)
        MeshEngine::class.java.getDeclaredField("stopped").apply { isAccessible = true }.setBoolean(null, false)
        Groups::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(Groups, null)
    }

    @Test fun scannedInviteOpensTheGroupAndOtherCodesAreTurnedAway() {
        val code = Invite.newCode()
        var got: SavedGroup? = null
        System.setProperty("scanner.sees", Invite.url("Crew", code))
        scanInvite(app) { got = it }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(SavedGroup("Crew", code), got?.copy(pins = ""))
        System.setProperty("scanner.sees", "https://example.org/menu")
        scanInvite(app) { got = null }
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(got)
        assertEquals("This QR code isn't a DarkProof invite.", ShadowToast.getTextOfLatestToast())
        System.clearProperty("scanner.sees")
    }

    @Test fun withTorOnAndNoRelaysSetTheAppWaitsForTor() {
        SoftKeyStore.install()
        // Robolectric binds but creates no service: the test creates it once the app has bound.
        val tor = Robolectric.buildService(TorService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TorService::class.java), tor.get().onBind(null))
        val code = Invite.newCode()
        Groups.setUp(app, "Ada", SavedGroup("Crew", code))
        MeshEngine.found(app, code)
        app.getSharedPreferences("mesh", 0).edit().putBoolean("wifiNetwork", false).commit()
        MeshEngine.start(app, "Ada", code)
        idle(500)
        tor.create()
        idle(3000)
        // Tor is up, but its exit is no Tor: the relays stay closed and the line says why.
        val port = Tor.socksPort()
        assertNotNull(port)
        assertEquals("Internet: waiting for Tor", MeshEngine.nostr!!.statusLine())
        assertEquals(0, MeshEngine.nostr!!.connected)
        // The app's SOCKS handshake goes through Tor's port: a plain request reaches the relay.
        Relay.start(0).use { relay ->
            val client = OkHttpClient.Builder().socketFactory(Socks5.factory(port!!, "u")).dns(Socks5.noDns).build()
            client.newCall(Request.Builder().url(relay.url().replace("ws:", "http:")).build()).execute().use {
                assertEquals(426, it.code)
            }
        }
    }
}
