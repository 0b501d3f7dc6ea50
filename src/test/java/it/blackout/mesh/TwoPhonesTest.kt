package it.blackout.mesh

import android.app.Application
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import nostr.Relay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Two copies of the app talk in a group over the stand-in links: Ada in this test, Bea in a
 * process of her own ([Phone]). Ada founds the group, lets Bea in and answers her hello. The
 * service that carries Nearby goes to the foreground as asked and takes its radios with it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TwoPhonesTest {
    private val dir = Files.createTempDirectory(tmp.toPath(), "phones").toFile()

    @After fun stop() {
        MeshService.halt()
        MeshEngine.halt(true)
        MeshEngine::class.java.getDeclaredField("stopped").apply { isAccessible = true }.setBoolean(null, false)
        Groups::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(Groups, null)
        for (p in listOf("nearby.air", "mesh.relays")) System.clearProperty(p)
    }

    @Test fun nearbyCarriesGroupMessagesBothWays() = talk("nearby.air", air.path)

    @Test fun relayCarriesGroupMessagesBothWays() = Relay.start(0).use { talk("mesh.relays", it.url()) }

    @Test fun serviceGoesForegroundWhenAskedAndItsRadiosEndWithIt() {
        System.setProperty("nearby.air", air.path)
        val cards = { air.walk().filter { it.isFile && it.extension != "tmp" }.toSet() }
        val others = cards()
        val service = Phone.start("Ada", Invite.newCode(), founder = true)!!
        assertTrue("Ada is on the air", Phone.runUntil { (cards() - others).isNotEmpty() })
        val ada = cards() - others
        service.destroy()
        assertTrue(ada.none { it.exists() })
        // A Nearby callback queued before the destroy runs after it, and does not throw.
        val lifecycle = MeshService::class.java.getDeclaredField("lifecycle").apply { isAccessible = true }
        (lifecycle.get(service.get()) as ConnectionLifecycleCallback).onDisconnected("gone")
        // Started for the foreground after the mesh was stopped: it goes there, then stops.
        MeshEngine.stopping()
        val again = Robolectric.buildService(MeshService::class.java).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(again).lastForegroundNotification)
        assertTrue(shadowOf(again).isStoppedBySelf)
    }

    companion object {
        private val tmp = File(System.getProperty("java.io.tmpdir"))
        /** The Nearby stand-in is one client a process, on the air it was first made with: each case uses this one. */
        private val air = Files.createTempDirectory(tmp.toPath(), "air").toFile()
    }

    private fun talk(link: String, where: String) {
        System.setProperty(link, where)
        val props = mapOf(link to where, "phone.dir" to dir.path, "java.io.tmpdir" to tmp.path,
            "robolectric.usePreinstrumentedJars" to "false")
        val bea = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path, "-Xmx1g") +
            props.map { "-D${it.key}=${it.value}" } +
            listOf("-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", Phone::class.java.name))
            .redirectErrorStream(true).redirectOutput(File(dir, "bea.log")).start()
        try {
            val code = Invite.newCode()
            Phone.start("Ada", code, founder = true)
            File(dir, "code").writeText(code)
            val asked = HashSet<String>()
            assertTrue("Bea's hello reached Ada", Phone.runUntil {
                for (r in MeshEngine.joinRequests(code)) if (asked.add(r.id)) MeshEngine.approveJoin(code, r.id) {}
                Phone.heard("Hello from Bea")
            })
            MeshEngine.send("Hello from Ada", group = code)
            // Ada stays on the air until Bea has heard her.
            assertTrue(Phone.runUntil { File(dir, "bea").exists() || !bea.isAlive })
            bea.waitFor(30, TimeUnit.SECONDS)
            assertEquals("Bea failed:\n${File(dir, "bea.log").readText().takeLast(4000)}", 0, bea.exitValue())
        } finally {
            bea.destroyForcibly()
        }
    }
}
