package it.blackout.mesh

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.security.keystore.SoftKeyStore
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import nostr.Relay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.xmlpull.v1.XmlPullParser

/**
 * The root screen over MainActivity, as one person's first minutes in one process: the start screen
 * with no group, founding, home; a fresh start into home, its tabs, the Quiet quick action and the
 * launcher's shortcuts; the lock, with the shortcut's "I'm safe" that waits for the unlock.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RootTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val relay = Relay.start(0)

    @After fun off() = relay.close()

    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { ui.waitForIdle() }

    private fun quick(c: ActivityController<MainActivity>, action: String) {
        c.newIntent(Intent("it.darkproof.mesh.action.$action").setClassName(app, "it.blackout.mesh.QuickActions"))
        ui.waitForIdle()
    }

    /** Starts the launcher's shortcut for [action] as the launcher reads it: from the shortcuts
     *  resource that the launcher activity's meta-data names. */
    private fun shortcut(c: ActivityController<MainActivity>, action: String) {
        val xml = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), PackageManager.GET_META_DATA)
            .loadXmlMetaData(app.packageManager, "android.app.shortcuts")!!
        val ns = "http://schemas.android.com/apk/res/android"
        while (xml.next() != XmlPullParser.END_DOCUMENT) {
            if (xml.eventType != XmlPullParser.START_TAG || xml.name != "intent") continue
            if (xml.getAttributeValue(ns, "action") != "it.darkproof.mesh.action.$action") continue
            c.newIntent(Intent(xml.getAttributeValue(ns, "action"))
                .setClassName(xml.getAttributeValue(ns, "targetPackage"), xml.getAttributeValue(ns, "targetClass")))
            return ui.waitForIdle()
        }
        throw AssertionError("no $action shortcut")
    }

    private fun sentSafe() = MeshEngine.snapshot().any { CheckIn.of(it.text) == CheckIn.SAFE }

    @Test fun startsFoundsSwitchesTabsAndLocks() {
        // The phone: its keystore, a relay in reach, the permissions allowed.
        SoftKeyStore.install()
        System.setProperty("mesh.relays", relay.url())
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )

        // No group: the start screen; founding lands on home.
        val first = start()
        val fields = ui.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Ann")
        fields[1].performTextInput("Hikers")
        ui.onNodeWithText("Start the group").performClick()
        ui.onNodeWithText("Home").assertIsSelected()
        ui.onNodeWithText("If I go quiet").assertExists()
        val g = Groups.current(app)!!
        assertEquals("Hikers", g.name)
        ui.waitUntil(5_000) { MeshEngine.isAdmin(g.code, MeshEngine.deviceId) }
        first.pause().stop().destroy()

        // With a group: straight into home; the tabs switch; the Quiet action opens its sheet on home.
        val c = start()
        ui.onNodeWithText("Start a group").assertDoesNotExist()
        ui.onNodeWithText("Hikers").assertExists()
        ui.onNodeWithText("People").performClick()
        ui.onNodeWithText("People").assertIsSelected()
        quick(c, "QUIET")
        ui.onNodeWithText("Home").assertIsSelected()
        ui.onNodeWithText("A check-in clock").assertExists()
        // The launcher's shortcuts open the chat, the people tab and the call for help.
        shortcut(c, "CHAT")
        ui.onNodeWithText("Chat").assertIsSelected()
        shortcut(c, "PEOPLE")
        ui.onNodeWithText("People").assertIsSelected()
        shortcut(c, "HELP")
        ui.onNodeWithText("Send the call for help").assertExists()
        ui.onNodeWithText("Cancel").performClick()

        // Locked: the lock screen over everything; the shortcut's "I'm safe" waits for the unlock, then goes out.
        c.get().lockNow()
        ui.waitForIdle()
        ui.onNodeWithText("Locked").assertExists()
        ui.onAllNodesWithText("A check-in clock").assertCountEquals(0)
        shortcut(c, "SAFE")
        ui.onNodeWithText("Your \u201cI'm safe\u201d goes out after you unlock.").assertExists()
        assertTrue(!sentSafe())
        ui.onNodeWithText("Unlock").performClick()
        ui.onNodeWithText("Locked").assertDoesNotExist()
        repeat(100) {
            if (sentSafe()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
        throw AssertionError("the waiting \u201cI'm safe\u201d was not sent after the unlock")
    }
}
