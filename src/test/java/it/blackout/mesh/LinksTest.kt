/*
 * Runs app code end to end under Robolectric: a scanned invite, a MeshCore radio's channel setup
 * driven through shadow GATT callbacks, and the engine waiting for Tor before it opens relays.
 * What the scanner sees is set through the "scanner.sees" system property before each scan. The
 * tests leave state behind in the Tor, engine and Groups singletons, so stop() resets it after
 * every test. Time moves on the paused main looper and, where engine threads are involved, on the
 * wall clock too.
 */
package it.blackout.mesh

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.os.Looper
import android.security.keystore.SoftKeyStore
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.UUID
import nostr.Relay
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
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

/** The app's code through the scanner and Tor stand-ins, and a MeshCore radio through Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LinksTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Advances the main looper and real time together in 100 ms steps. For example, idle(3000)
     * runs 30 steps, and anything under 100 ms does nothing. The sleep gives threads off the main
     * looper real time to work.
     */
    private fun idle(ms: Long) {
        repeat((ms / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    @After fun stop() {
        Tor.stop(app)
        MeshEngine.halt(true)
        // Clears the private static stopped flag by reflection, so a later test can start the
        // engine again.
        MeshEngine::class.java.getDeclaredField("stopped").apply { isAccessible = true }.setBoolean(null, false)
        // Drops the cached saved groups so the next test sets up its own.
        Groups::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(Groups, null)
    }

    @Test fun scannedInviteOpensTheGroupAndOtherCodesAreTurnedAway() {
        val code = Invite.newCode()
        var got: SavedGroup? = null
        System.setProperty("scanner.sees", Invite.url("Crew", code))
        scanInvite(app) { got = it }
        shadowOf(Looper.getMainLooper()).idle()
        // Copying with blank pins compares only the name and the code.
        assertEquals(SavedGroup("Crew", code), got?.copy(pins = ""))
        System.setProperty("scanner.sees", "https://example.org/menu")
        // This callback would clear got, so the assertNotNull below shows it never ran for a code
        // that isn't an invite.
        scanInvite(app) { got = null }
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(got)
        assertEquals("This QR code isn't a DarkProof invite.", ShadowToast.getTextOfLatestToast())
        System.clearProperty("scanner.sees")
    }

    /** Slot 0 never answers and slot 1 is empty: our channel goes in slot 1, not over slot 0. */
    @Test fun meshCoreAddsItsChannelOnlyInASlotReadAsFree() {
        val addr = "AA:BB:CC:DD:EE:01"
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        MeshCoreLink(app).select(addr)
        // The call to single() asserts that select opened exactly one GATT connection.
        val gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(addr)).bluetoothGatts.single()
        // Builds the Nordic UART UUIDs: 1 is the service, 2 the write side, 3 the notify side.
        val uart = { n: Int -> UUID.fromString("6e40000$n-b5a3-f393-e0a9-e50e24dcca9e") }
        val tx = BluetoothGattCharacteristic(uart(3), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        // Adds 0x2902, the standard client configuration descriptor, without which notifications
        // can't be switched on.
        tx.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        val rx = BluetoothGattCharacteristic(uart(2), BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
        shadowOf(gatt).addDiscoverableService(BluetoothGattService(uart(1), 0).apply { addCharacteristic(tx); addCharacteristic(rx) })
        val radio = shadowOf(gatt).gattCallback
        val looper = shadowOf(Looper.getMainLooper())
        radio.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED)
        looper.idle()
        // Firmware 11 with two channels, then the app start.
        for (answer in listOf(byteArrayOf(13, 11, 0, 2), byteArrayOf(5))) {
            radio.onCharacteristicChanged(gatt, tx, answer); looper.idle()
        }
        // After the firmware and start answers, the link's first write asks for channel 0.
        assertArrayEquals(MeshCore.getChannel(0), shadowOf(gatt).latestWrittenBytes)
        // Slot 0's request stays unanswered for five seconds before the slot 1 reply arrives.
        looper.idleFor(Duration.ofSeconds(5))
        radio.onCharacteristicChanged(gatt, tx, byteArrayOf(MeshCore.CHANNEL_INFO.toByte(), 1) + ByteArray(48))
        looper.idle()
        // The channel is written to slot 1, the slot whose reply came back.
        assertArrayEquals(MeshCore.setChannel(1), shadowOf(gatt).latestWrittenBytes)
    }

    @Test fun withTorOnAndNoRelaysSetTheAppWaitsForTor() {
        SoftKeyStore.install()
        // Robolectric binds but creates no service: the test creates it once the app has bound.
        val tor = Robolectric.buildService(TorService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TorService::class.java), tor.get().onBind(null))
        val code = Invite.newCode()
        Groups.setUp(app, "Ada", SavedGroup("Crew", code))
        MeshEngine.found(app, code)
        // Wi-Fi networking is off, so the relays are the only outside path.
        app.getSharedPreferences("mesh", 0).edit().putBoolean("wifiNetwork", false).commit()
        MeshEngine.start(app, "Ada", code)
        // Gives the app time to bind before Tor's service is created.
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
                // A 426 (Upgrade Required) answer to a plain HTTP request means the relay itself
                // answered through the SOCKS path.
                assertEquals(426, it.code)
            }
        }
    }
}
