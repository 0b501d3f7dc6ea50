/*
 * Drives the real MainActivity under Robolectric with one founded group, a fixed GPS fix and no
 * internet. It taps through the home actions, the places map and the radio sheet. Before each
 * test, phone() clears leftovers through stop(), grants the permissions, sets the last known
 * location, founds a group and waits until MeshEngine has a router. The tests click Compose nodes
 * and then poll with until, which sleeps and advances the main looper so both the engine's threads
 * and the UI move. After each test, stop() destroys the activity before it halts the engine.
 */
package it.blackout.mesh

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.security.keystore.SoftKeyStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Issue 10 through the running app: "I'm safe", the call for help, a shared place on the map, a paired radio. */
@RunWith(RobolectricTestRunner::class)
class SafetyPlacesTest {
    @get:Rule val ui = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val here = Spot(45.46421, 9.19003)
    /**
     * This is nullable so that stop() can run from phone() before any activity exists.
     */
    private var phone: ActivityController<MainActivity>? = null
    private lateinit var activity: MainActivity
    /**
     * The group's invite code, made new in each setup.
     */
    private lateinit var code: String

    /** Leaves no engine, and no saved groups, behind for the next test. */
    @After fun stop() {
        // The activity goes, and its composition with it, while this test's main looper still runs.
        phone?.pause()?.stop()?.destroy()
        // Cleared so that a second stop(), such as the one in phone(), does not touch the old
        // activity again.
        phone = null
        // Runs the work the teardown posted before the engine halts.
        shadowOf(Looper.getMainLooper()).idle()
        MeshEngine.halt(true)
        // halt leaves the private stopped flag set. It is set back to false by reflection so that
        // the next test in this process can start the engine again.
        MeshEngine::class.java.getDeclaredField("stopped").apply { isAccessible = true }.setBoolean(null, false)
        // The private cache of Groups is nulled so that the next test does not see this test's
        // groups.
        Groups::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(Groups, null)
        // The radio link that the radio test sets must not carry over into other tests.
        MeshEngine.lora = null
    }

    /**
     * stop() runs here too, so every test starts clean even if an engine or groups are left over
     * in the process.
     */
    @Before fun phone() {
        SoftKeyStore.install()
        stop()
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.NEARBY_WIFI_DEVICES, Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        )
        // Both the wall time and the elapsed-realtime time are set to now, so the fix is current
        // by either clock.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = here.lat; longitude = here.lon; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        // No relays and no backdrop: the phones here meet over the links on this machine.
        app.getSharedPreferences("mesh", 0).edit().putBoolean("internet", false).putBoolean("wifiNetwork", false).putBoolean("bg_on", false).commit()
        code = Invite.newCode()
        // The group is founded in the engine and saved under Ann before the activity starts, so
        // the app opens onto home with this group.
        MeshEngine.found(app, code)
        Groups.setUp(app, "Ann", SavedGroup("Hikers", code))
        phone = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = phone!!.get()
        // setup only drives the activity through its lifecycle. The engine brings up its router on
        // its own time, so the test waits for it.
        until("the mesh did not start") { MeshEngine.router != null }
    }

    /** Idles the main looper until [what] holds, while the engine works on its threads. */
    private fun until(what: String, ok: () -> Boolean) {
        // At most 100 rounds run before failing with what: about 5 s of real sleep and 10 s of
        // looper time.
        repeat(100) {
            if (ok()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ui.waitForIdle()
        }
        throw AssertionError(what)
    }

    /**
     * The latest message whose text reads back as the given kind, or null.
     */
    private fun sent(kind: CheckIn) = MeshEngine.snapshot().lastOrNull { CheckIn.of(it.text) == kind }

    /**
     * The chat tab is opened only after the check-in is in the engine's snapshot.
     */
    @Test fun imSafeFromHomeShowsInTheChat() {
        ui.onNodeWithText("I'm safe").performClick()
        until("no check-in was sent") { sent(CheckIn.SAFE) != null }
        ui.onNodeWithText("Chat").performClick()
        until("the chat shows no check-in") { ui.onAllNodesWithText("I'm safe").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aHelpCallCarriesNeedsPeopleAndThePlace() {
        ui.onNodeWithText("I need help").performClick()
        ui.onNodeWithText("Injured").performClick()
        ui.onNodeWithText("Need water").performClick()
        // One press of + gives the people count of 2 that is asserted below.
        ui.onNodeWithText("+").performClick()
        ui.onNodeWithText("Add where I am").performClick()
        ui.onNodeWithText("Send the call for help").performClick()
        until("no call for help was sent") { sent(CheckIn.HELP) != null }
        val text = sent(CheckIn.HELP)!!.text
        assertEquals(setOf(Need.INJURED, Need.WATER), CheckIn.needs(text))
        assertEquals(2, CheckIn.people(text))
        // The sent latitude must match the location fix to within 1e-5 degrees.
        assertEquals(here.lat, CheckIn.spot(text)!!.lat, 1e-5)
        // Once the call is sent, the sheet has closed.
        ui.onAllNodesWithText("Send the call for help").assertCountEquals(0)
    }

    /**
     * A depth-first search of the view tree for the first MapView. The map is an Android view, not
     * a Compose node that the rule can query.
     */
    private fun View.find(): MapView? = this as? MapView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }

    @Test fun aSharedPlaceShowsOnTheMapAndOpensItsWay() {
        ui.onNodeWithText("Places").performClick()
        ui.onNodeWithText("Nothing shared yet").assertExists()
        ui.onNodeWithText("Share a place").performClick()
        ui.onNodeWithText(PlaceKind.WATER.raw).performClick()
        ui.onNodeWithText("Share").performClick()
        // Place.of reads a message back as a place. A spot on it shows that the location went out
        // with the place.
        until("the place was not sent") { MeshEngine.snapshot().any { Place.of(it.text)?.spot != null } }
        ui.onNodeWithText("Map").performClick()
        lateinit var map: MapView
        // The MapView appears only after the Map tab has been composed, so the search is repeated
        // until it finds one.
        until("no map") { activity.window.decorView.find()?.also { map = it } != null }
        var pinned = false
        until("the place is not on the map") {
            // getMapAsync answers later, so one round sets pinned and a later round reads it. A
            // feature titled Water must be in the dp-pins source.
            map.getMapAsync { m -> pinned = m.style?.getSourceAs<GeoJsonSource>("dp-pins")?.features?.any { it.getStringProperty("title") == "Water" } == true }
            pinned
        }
        // The camera stands on this phone, where the place is: a tap in the middle hits its pin.
        val x = map.width / 2f
        val y = map.height / 2f
        // Down and up at the same point 10 ms apart make a tap.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
        // The opened sheet shows the Plus Code of here, and 0 m because the place and the phone
        // share one spot.
        until("the way did not open") { ui.onAllNodesWithText("Plus Code").fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText(here.plusCode!!).assertExists()
        ui.onNodeWithText("0 m").assertExists()
    }

    /**
     * A paired radio is set up by naming a remote device and saving its address under radio in the
     * mesh preferences before LoraLink starts.
     */
    @Test fun theRadioSheetListsAPairedRadioAndForgetsIt() {
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val radio = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(radio).setName("T-Echo")
        app.getSharedPreferences("mesh", 0).edit().putString("radio", radio.address).commit()
        MeshEngine.lora = LoraLink(app).also { it.start() }
        // The radio button is matched by the start of its content description, since the rest of
        // the text changes with the state.
        ui.onNodeWithContentDescription("Radio, ", substring = true).performClick()
        ui.onNodeWithText("LoRa: connecting\u2026").assertExists()
        ui.onAllNodesWithText("Search for radios")[0].performClick()
        // Each registered scan callback gets a result for the paired device at -60 dBm, as if the
        // scan had heard it.
        shadowOf(adapter.bluetoothLeScanner).getScanCallbacks().forEach { it.onScanResult(1, ScanResult(radio, null, -60, 0)) }
        until("the radio found is not listed") { ui.onAllNodesWithText("T-Echo").fetchSemanticsNodes().isNotEmpty() }
        // Forgetting the radio must clear the saved address, hide the button and leave the link
        // unpaired.
        ui.onNodeWithText("Forget this radio").performClick()
        until("the radio was not forgotten") { ui.onAllNodesWithText("LoRa: no radio").fetchSemanticsNodes().isNotEmpty() }
        assertNull(app.getSharedPreferences("mesh", 0).getString("radio", null))
        ui.onAllNodesWithText("Forget this radio").assertCountEquals(0)
        assertTrue(MeshEngine.lora?.paired == false)
    }
}
