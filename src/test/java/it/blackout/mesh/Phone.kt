package it.blackout.mesh

import android.Manifest
import android.app.Application
import android.os.Looper
import android.security.keystore.SoftKeyStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * Bea's phone in [TwoPhonesTest], run in a process of its own: "phone.dir" is the folder she
 * shares with Ada, and "nearby.air" or "mesh.relays" the link between them. She joins Ada's
 * group, says hello and waits for the answer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class Phone {
    @Test fun bea() {
        val dir = File(System.getProperty("phone.dir")!!)
        val code = File(dir, "code")
        assertTrue(runUntil { code.exists() })
        start("Bea", code.readText(), founder = false)
        // The engine starts on the service's own thread; a message sent before it runs is lost.
        assertTrue(runUntil { MeshEngine.router != null })
        MeshEngine.send("Hello from Bea", group = code.readText())
        assertTrue("Ada's answer reached Bea", runUntil { heard("Hello from Ada") })
        // Ada's key told her the timer her founding set: off.
        assertEquals(0, MeshEngine.timer(code.readText()).seconds)
        File(dir, "bea").writeText("heard")
    }

    companion object {
        /** Starts this phone's engine in [code], with only the link the system properties name; gives
         *  the service when it runs the link. */
        fun start(name: String, code: String, founder: Boolean): ServiceController<MeshService>? {
            val app = ApplicationProvider.getApplicationContext<Application>()
            SoftKeyStore.install()
            Groups.setUp(app, name, SavedGroup("Crew", code))
            if (founder) MeshEngine.found(app, code)
            app.getSharedPreferences("mesh", 0).edit().putBoolean("wifiNetwork", false)
                .putBoolean("internet", System.getProperty("mesh.relays") != null).commit()
            return if (System.getProperty("nearby.air") != null) {
                shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
                Robolectric.buildService(MeshService::class.java).create().startCommand(0, 1)
            } else {
                MeshEngine.start(app, name, code)
                null
            }
        }

        fun heard(text: String) = MeshEngine.snapshot().any { it.text == text }

        /** Runs the main looper in step with the wall clock until [done], for at most four minutes. */
        fun runUntil(done: () -> Boolean): Boolean {
            val end = System.nanoTime() + 240_000_000_000L
            while (System.nanoTime() < end) {
                if (done()) return true
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            return done()
        }
    }
}
