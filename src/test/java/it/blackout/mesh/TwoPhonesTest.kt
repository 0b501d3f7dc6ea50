package it.blackout.mesh

import android.app.Application
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import nostr.Relay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Two copies of the app talk in a group over the stand-in links: Ada in this test, Bea in a
 * process of her own ([Phone]). Ada founds the group, lets Bea in and answers her hello.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TwoPhonesTest {
    private val tmp = File(System.getProperty("java.io.tmpdir"))
    private val dir = Files.createTempDirectory(tmp.toPath(), "phones").toFile()

    @After fun stop() {
        MeshService.halt()
        MeshEngine.halt(true)
        MeshEngine::class.java.getDeclaredField("stopped").apply { isAccessible = true }.setBoolean(null, false)
        Groups::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(Groups, null)
        for (p in listOf("nearby.air", "mesh.relays")) System.clearProperty(p)
    }

    @Test fun nearbyCarriesGroupMessagesBothWays() =
        talk("nearby.air", Files.createTempDirectory(tmp.toPath(), "air").toString())

    @Test fun relayCarriesGroupMessagesBothWays() = Relay.start(0).use { talk("mesh.relays", it.url()) }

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
