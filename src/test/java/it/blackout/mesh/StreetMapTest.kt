/*
 * Hosts StreetMap alone in a plain ComponentActivity with two pins. It checks that a tap where one
 * pin projects on screen opens a Find sheet for that pin through the callback. idle alternates 100
 * ms of main looper time with 100 ms of real sleep, so the map's own threads can also work. find
 * walks the view tree to reach the MapView inside the Compose content.
 */
package it.blackout.mesh

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The street map through the MapLibre stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreetMapTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Rounds down to whole 100 ms steps: 500 gives five steps, and anything under 100 gives none.
     */
    private fun idle(ms: Long) {
        repeat((ms / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    @Test fun aTapOnAPlaceOpensIt() {
        val cafe = Pin("Cafe", Spot(45.4642, 9.19), 1_700_000_000_000L, "#4CAF50")
        val well = Pin("Well", Spot(45.47, 9.20), 1_700_000_100_000L, "#2196F3")
        var opened: Sheet? = null
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        a.setContent { StreetMap(listOf(cafe, well), null, Modifier.fillMaxSize(), { opened = it }) }
        idle(500)
        val view = find(a.window.decorView)!!
        var map: MapLibreMap? = null
        // The map arrives by callback, so the idle below lets map be set before it is used.
        view.getMapAsync { map = it }
        idle(200)
        // The tap point comes from the map's own projection of Well, so the test does not depend
        // on where the camera stands.
        val at = map!!.projection.toScreenLocation(LatLng(well.spot.lat, well.spot.lon))
        val t = SystemClock.uptimeMillis()
        // Down and up at the same point 50 ms apart make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0))
        // The callback must get Well's title, spot and timestamp, not Cafe's.
        assertEquals(Sheet.Find("Well", well.spot, well.ts), opened)
    }

    private fun find(v: View): MapView? = when (v) {
        is MapView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
}
