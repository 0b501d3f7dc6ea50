package it.blackout.mesh

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.security.keystore.SoftKeyStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import nostr.Relay
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): the app on a Robolectric phone, as its user has it, for a while, then a screenshot.
 * Run on demand only; the plain test run leaves it out. Settings, as -Dstart.KEY=VALUE:
 * name (the person), seconds (how long it runs), shot (the PNG written at the end), tab (the tab shown then),
 * group (found this group), invite (a file for the invite link: the founder writes it and lets in whoever asks,
 * anyone else waits for it and opens the link), relay (the port of the local relay: the first start opens it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Start {
    @get:Rule val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private fun setting(key: String, default: String) = System.getProperty("start.$key")?.takeIf { it.isNotBlank() } ?: default
    private var service: ServiceController<MeshService>? = null
    private var starts = 0

    @Test fun start() {
        val name = setting("name", "Ann")
        val end = System.currentTimeMillis() + setting("seconds", "60").toLong() * 1000
        val invite = File(setting("invite", "target/start/invite.txt"))
        val group = System.getProperty("start.group")

        // What the phone has: its keystore, a relay in reach, Bluetooth on, and the permissions its person allowed.
        SoftKeyStore.install()
        val port = setting("relay", "7447").toInt()
        val relay = runCatching { Relay.start(port) }.getOrNull()
        System.setProperty("mesh.relays", "ws://127.0.0.1:$port")
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        run(1)

        if (group != null) {
            // The founder: names, founds, and hands the link over.
            val fields = ui.onAllNodes(hasSetTextAction())
            fields[0].performTextInput(name)
            fields[1].performTextInput(group)
            ui.onNodeWithText("Start the group").performClick()
            run(3)
            val g = Groups.current(app)!!
            invite.parentFile?.mkdirs()
            invite.writeText(Invite.url(g.name, g.code, MeshEngine.invitePins(g.code) ?: Groups.pins(app, g.code)))
        } else {
            // Anyone else: pastes the link once it is there, joins, and says they are safe.
            while (!invite.exists() && System.currentTimeMillis() < end) run(1)
            if (invite.exists()) {
                val fields = ui.onAllNodes(hasSetTextAction())
                fields[0].performTextInput(name)
                fields[2].performTextInput(invite.readText().trim())
                ui.onNodeWithText("Join").performClick()
                run(1)
                ui.onNodeWithText("I'm safe").performClick()
                println("start: $name joined ${Groups.current(app)?.name}")
            }
        }
        while (System.currentTimeMillis() < end) {
            run(1)
            // The founder lets in whoever asks.
            if (group != null && has("asks to join")) {
                ui.onAllNodesWithText("asks to join", substring = true)[0].performClick()
                if (has("Let in")) ui.onAllNodesWithText("Let in")[0].performClick()
                if (has("Yes, let ")) {
                    ui.onAllNodesWithText("Yes, let ", substring = true)[0].performClick()
                    println("start: $name let someone in")
                }
            }
        }
        c.get().state.sheet = null
        c.get().state.tab = setting("tab", "0").toInt()
        run(1)
        shot(c.get(), File(setting("shot", "target/start/$name.png")))
        MeshEngine.snapshot().forEach { println("start: $name's ${Here.device} holds: ${it.name}: ${it.text}") }
        service?.destroy()
        relay?.close()
    }

    private fun has(text: String) = ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets [seconds] pass: the main looper runs, and the services the app starts are run as the phone would. */
    private fun run(seconds: Int) {
        repeat(seconds * 10) {
            shadowOf(app).nextStartedService?.let { i ->
                val s = service ?: Robolectric.buildService(MeshService::class.java, i).create().also { service = it }
                s.withIntent(i).startCommand(0, ++starts)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        ui.waitForIdle()
    }

    private fun shot(a: MainActivity, file: File) {
        val v = a.window.decorView
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start: $file")
    }
}
