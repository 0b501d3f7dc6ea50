package it.blackout.mesh

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.SecureRandom
import kotlin.math.cos
import okhttp3.OkHttpClient
import org.maplibre.android.MapLibre
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.module.http.HttpRequestUtil
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * The saved street map: one area of about 10 km around a spot, downloaded as a MapLibre offline
 * region while there is internet, so the map works with none. While Tor is on, the download goes
 * through Tor or not at all.
 */
object OfflineMap {
    sealed class State {
        object None : State()
        class Downloading(val progress: Float) : State()
        class Ready(val center: Spot, val ts: Long, val bytes: Long) : State()
        class Failed(val why: String) : State()
    }

    private const val STYLE = "https://tiles.openfreemap.org/styles/dark"
    private const val RADIUS_KM = 10.0
    private const val MAX_ZOOM = 14.0
    private const val MAX_BYTES = 50_000_000L

    var state: State by mutableStateOf(State.None)
        private set
    @Volatile private var viaTor = true
    /** The region being downloaded; callbacks from any other are stale. */
    private var region: OfflineRegion? = null
    private val direct by lazy { OkHttpClient() }
    /** A SOCKS user name of its own, so map traffic is kept apart from the relay links in Tor. */
    private val torUser = Hex.encode(ByteArray(8).also { SecureRandom().nextBytes(it) })

    private fun prefs(c: Context) = c.getSharedPreferences("map", Context.MODE_PRIVATE)

    /** Starts MapLibre and reads back the saved area. */
    fun setUp(c: Context) {
        MapLibre.getInstance(c)
        viaTor = Tor.enabled(c)
        val p = prefs(c)
        if (p.contains("ts")) {
            val center = Spot(Double.fromBits(p.getLong("lat", 0L)), Double.fromBits(p.getLong("lon", 0L)))
            state = State.Ready(center, p.getLong("ts", 0L), p.getLong("bytes", 0L))
        }
    }

    fun torChanged(on: Boolean) {
        viaTor = on
    }

    /** Saves the area around [at]; the one saved before is dropped once this one is complete. */
    fun download(c: Context, at: Spot) {
        val app = c.applicationContext
        if (state is State.Downloading) return
        if (viaTor) {
            Tor.start(app)
            val port = Tor.socksPort()
            if (port == null) {
                state = State.Failed("Tor isn't ready yet. Try again in a minute.")
                return
            }
            HttpRequestUtil.setOkHttpClient(
                direct.newBuilder().socketFactory(Socks5.factory(port, torUser)).dns(Socks5.noDns).build()
            )
        } else {
            HttpRequestUtil.setOkHttpClient(direct)
        }
        // A degree of latitude is about 111 km; one of longitude shrinks towards the poles.
        val dLat = RADIUS_KM / 111.32
        val dLon = dLat / cos(Math.toRadians(at.lat)).coerceAtLeast(0.01)
        val bounds = LatLngBounds.from(at.lat + dLat, at.lon + dLon, at.lat - dLat, at.lon - dLon)
        val def = OfflineTilePyramidRegionDefinition(STYLE, bounds, 0.0, MAX_ZOOM, app.resources.displayMetrics.density)
        state = State.Downloading(0f)
        OfflineManager.getInstance(app).createOfflineRegion(def, ByteArray(0),
            object : OfflineManager.CreateOfflineRegionCallback {
                override fun onCreate(r: OfflineRegion) {
                    region = r
                    r.setObserver(observer(app, at, r))
                    r.setDownloadState(OfflineRegion.STATE_ACTIVE)
                }

                override fun onError(error: String) {
                    state = State.Failed("The map couldn't be stored on this phone.")
                    DebugTools.log("offline map: $error")
                }
            })
    }

    private fun observer(app: Context, at: Spot, r: OfflineRegion) = object : OfflineRegion.OfflineRegionObserver {
        override fun onStatusChanged(s: OfflineRegionStatus) {
            if (region !== r) return
            when {
                s.completedResourceSize > MAX_BYTES -> stop(r, "This area is bigger than 50 MB.")
                s.isComplete -> {
                    region = null
                    val now = System.currentTimeMillis()
                    prefs(app).edit().putLong("lat", at.lat.toRawBits()).putLong("lon", at.lon.toRawBits())
                        .putLong("ts", now).putLong("bytes", s.completedResourceSize).apply()
                    state = State.Ready(at, now, s.completedResourceSize)
                    forget(app, keep = r.id)
                }
                else -> state = State.Downloading(
                    if (s.requiredResourceCount > 0) s.completedResourceCount.toFloat() / s.requiredResourceCount else 0f
                )
            }
        }

        override fun onError(error: OfflineRegionError) {
            if (region !== r) return
            DebugTools.log("offline map: ${error.reason} ${error.message}")
            stop(r, "The download stopped. Check the internet and try again.")
        }

        override fun mapboxTileCountLimitExceeded(limit: Long) {
            if (region === r) stop(r, "This area has too many map tiles.")
        }
    }

    private fun stop(r: OfflineRegion, why: String) {
        region = null
        r.delete(quiet)
        state = State.Failed(why)
    }

    /** Deletes the saved area, and cancels a download in progress. */
    fun delete(c: Context) {
        val app = c.applicationContext
        region = null
        prefs(app).edit().clear().apply()
        state = State.None
        forget(app, keep = null)
    }

    private fun forget(app: Context, keep: Long?) {
        OfflineManager.getInstance(app).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(regions: Array<OfflineRegion>) {
                regions.filter { it.id != keep }.forEach { it.delete(quiet) }
            }

            override fun onError(error: String) {
                DebugTools.log("offline map: $error")
            }
        })
    }

    private val quiet = object : OfflineRegion.OfflineRegionDeleteCallback {
        override fun onDelete() {}
        override fun onError(error: String) {
            DebugTools.log("offline map: $error")
        }
    }
}
