package it.blackout.mesh

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.security.keystore.SoftKeyStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import nostr.Relay
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Issue 9 through the running app, as one story: the engine and the saved groups live as long as
 * the test process, so the steps build on each other.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PeopleTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val relay = Relay.start(0)

    @After fun off() = relay.close()

    /** Idles the main looper until [what] holds, while the engine works on its threads. */
    private fun until(what: String, ok: () -> Boolean) {
        repeat(150) {
            if (ok()) return
            Thread.sleep(40)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ui.waitForIdle()
        }
        throw AssertionError(what)
    }

    /** Clicks through the node's own action: a sheet's lower rows may lie past the small test screen. */
    private fun tap(text: String) = ui.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick).also { ui.waitForIdle() }
    private fun field(text: String) = ui.onNode(hasSetTextAction() and hasText(text))

    /** Taps what says [label] to a screen reader: the group name on top opens "Groups", a row opens its group. */
    private fun open(label: String) = ui.onNode(opens(label)).performSemanticsAction(SemanticsActions.OnClick).also { ui.waitForIdle() }

    /** Another phone's introduction to the group [code]: its keys, under the name Bo. Returns its signing key. */
    private fun introduceBo(code: String): ByteArray {
        val sig = P256.newKeyPair()
        val dh = P256.compress(sig.public)
        val wire = byteArrayOf(3) + dh + P256.uncompressed(P256.newKeyPair().public) + MlKem.newKey().first
        val intros = GroupCrypto(code).intros()
        val at = System.currentTimeMillis()
        val box = Packet.newId(intros.mailbox)
        val sealed = intros.seal(box, at, P256.memberId(dh), "Bo", "", extra = wire) { P256.sign(sig.private, it) }
        MeshEngine.onDeliver(Packet(box, intros.hideTime(at, sealed), 16, sealed))
        return dh
    }

    @Test fun groupsPeopleAndSettings() {
        // The phone: its keystore, a relay in reach, a screen lock, the permissions allowed.
        SoftKeyStore.install()
        System.setProperty("mesh.relays", relay.url())
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Groups.setUp(app, "Ann", SavedGroup("Hikers", Invite.newCode()))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val s = a.state
        until("the engine did not start") { MeshEngine.router != null }

        // A new group is founded, and its invite is what the share sheet carries.
        open("Groups"); tap("New group")
        field("Group name").performTextInput("Cavers")
        tap("Start the group")
        val cavers = s.group!!
        assertEquals("Cavers", cavers.name)
        // Founded here: its first key makes this phone the admin.
        until("the new group has no key with this phone as admin") { MeshEngine.isAdmin(cavers.code, MeshEngine.deviceId) }
        tap("Share the link")
        val link = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        // The app itself goes the same way, read through its provider.
        tap("They don't have the app yet? Send it to them")
        val apk = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertArrayEquals(File(app.applicationInfo.sourceDir).readBytes(), app.contentResolver.openInputStream(apk)!!.use { it.readBytes() })
        s.sheet = null; ui.waitForIdle()

        // Founded here, its timer is known and off; the timer sheet sets it and clears it.
        tap("Group security")
        ui.onNodeWithText("After 1 to 2 weeks").assertExists()
        tap("Change")
        ui.onNode(opens("Off, 1 to 2 weeks")).assertIsSelected()
        open("1 hour")
        until("the timer was not set") { s.sheet == null && MeshEngine.timer(cavers.code).seconds == 3_600 }
        tap("Group security"); tap("Change"); open("Off, 1 to 2 weeks")
        until("the timer was not cleared") { s.sheet == null && MeshEngine.timer(cavers.code).seconds == 0 }

        // Switching back to the first group, then reading the invite back, typed and scanned: each asks to join.
        open("Groups"); open("Hikers")
        until("the switch did not happen") { s.group?.name == "Hikers" && MeshEngine.currentCode == s.group!!.code }
        open("Groups")
        field("Code or link").performTextInput(link)
        tap("Join")
        assertEquals(cavers.code, s.invite?.code)
        ui.onNodeWithText("Join Cavers?").assertExists()
        tap("Not now")
        System.setProperty("scanner.sees", link)
        open("Groups"); tap("Scan an invite")
        until("the scanned invite did not ask") { s.invite?.code == cavers.code }
        tap("Not now")
        open("Groups"); open("Cavers")
        until("the switch did not happen") { s.group?.code == cavers.code && MeshEngine.currentCode == cavers.code }

        // Another phone asks to join; let in, it shows on the people tab.
        val bo = introduceBo(cavers.code)
        val boId = P256.memberId(bo)
        until("the request did not arrive") { MeshEngine.joinRequests(cavers.code).any { it.id == boId } }
        tap("People")
        tap("1 person asks to join"); tap("Let in"); tap("Yes, let Bo in")
        until("Bo was not let in") { MeshEngine.inGroup(cavers.code, boId) }
        until("Bo is not on the people tab") { ui.onAllNodes(opens("Bo")).fetchSemanticsNodes().isNotEmpty() }

        // Checking Bo by scanning the code on Bo's screen.
        open("Bo"); tap("Check Bo")
        System.setProperty("scanner.sees", PersonCode.encode(bo))
        tap("Scan Bo's code")
        until("the check did not end") { s.checkEnded != null }
        assertEquals(CheckedHow.IN_PERSON, MeshEngine.checkedHow(cavers.code, boId))
        ui.onNodeWithText("Checked in person").assertExists()
        tap("OK")

        // Each settings switch changes what its code reads.
        tap("Settings")
        fun flip(row: String, read: () -> Boolean) { val before = read(); tap(row); until("$row did not switch") { read() != before } }
        flip("App lock") { AppLock.enabled(app) }
        flip("Share where I am") { app.getSharedPreferences("mesh", 0).getBoolean("shareLocation", false) }
        flip("Bluetooth finder") { FinderPrefs.trial(app) }
        flip("Findable") { FinderPrefs.findable(app) }
        flip("Use Tor") { Tor.enabled(app) }
        flip("Battery saver") { MeshEngine.batterySaver(app) }
        flip("Wi-Fi board") { WifiBoard.running }
        flip("Wi-Fi board") { WifiBoard.running }
        field("Ann").performTextReplacement("Anna")
        tap("Save the name")
        assertEquals("Anna", app.getSharedPreferences("mesh", 0).getString("name", null))
        tap("High-risk mode")
        ui.onNodeWithText("Switch on high-risk mode?").assertExists()
        tap("Not now")
        s.sheet = null; ui.waitForIdle()

        // Leaving the first group from the groups sheet.
        open("Groups")
        ui.onAllNodes(hasText("Leave"))[1].performSemanticsAction(SemanticsActions.OnClick); ui.waitForIdle()
        tap("Leave Hikers")
        until("Hikers was not left") { Groups.all(app).none { it.name == "Hikers" } }
        assertEquals(cavers.code, s.group?.code)
        assertNull(s.sheet)
    }
}

/** What says [label] to a screen reader when tapped (also ChatTest's photo button). */
internal fun opens(label: String) = SemanticsMatcher("opens $label") { it.config.getOrNull(SemanticsActions.OnClick)?.label == label }
