package it.blackout.mesh

import android.Manifest
import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The root screen over MainActivity: the start, home with its tabs and quick actions, the lock. */
@RunWith(RobolectricTestRunner::class)
class RootTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before fun phone() {
        Host.install()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
    }

    private fun start(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { ui.waitForIdle() }

    private fun quick(action: String) =
        Intent("it.darkproof.mesh.action.$action").setClassName(app, "it.blackout.mesh.QuickActions")

    @Test fun noGroupStartsIntoTheStartAndFoundingLandsOnHome() {
        start()
        ui.onNodeWithText("Start a group").assertExists()
        val fields = ui.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("Ann")
        fields[1].performTextInput("Hikers")
        ui.onNodeWithText("Start the group").performClick()
        ui.onNodeWithText("Hikers").assertExists()
        ui.onNodeWithText("Home").assertIsSelected()
        ui.onNodeWithText("If I go quiet").assertExists()
        assertEquals("Hikers", Groups.current(app)?.name)
        assertTrue(Groups.current(app)!!.code in Groups.founded(app))
    }

    @Test fun withAGroupHomeSwitchesTabsAndTheQuietActionOpensItsSheet() {
        Groups.setUp(app, "Ann", SavedGroup("Hikers", Invite.newCode()))
        val c = start()
        ui.onNodeWithText("Home").assertIsSelected()
        ui.onNodeWithText("People").performClick()
        ui.onNodeWithText("People").assertIsSelected()
        c.newIntent(quick("QUIET"))
        ui.onNodeWithText("Home").assertIsSelected()
        ui.onNodeWithText("A check-in clock").assertExists()
    }

    @Test fun lockedShowsTheLockAndAQuickSafeWaitsForTheUnlock() {
        Groups.setUp(app, "Ann", SavedGroup("Hikers", Invite.newCode()))
        app.getSharedPreferences("mesh", 0).edit().putBoolean("appLock", true).commit()
        val c = start()
        ui.onNodeWithText("Locked").assertExists()
        ui.onAllNodesWithText("I'm safe").assertCountEquals(0)
        c.newIntent(quick("SAFE"))
        ui.onNodeWithText("Your \u201cI'm safe\u201d goes out after you unlock.").assertExists()
        assertTrue(MeshEngine.snapshot().none { CheckIn.of(it.text) == CheckIn.SAFE })
        ui.onNodeWithText("Unlock").performClick()
        ui.onNodeWithText("If I go quiet").assertExists()
        // The engine starts on its own thread; the waiting check-in goes out once it is up.
        repeat(100) { if (MeshEngine.snapshot().any { CheckIn.of(it.text) == CheckIn.SAFE }) return; Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)) }
        throw AssertionError("the waiting \u201cI'm safe\u201d was not sent after the unlock")
    }
}
