package it.blackout.mesh

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.math.roundToInt

/**
 * GPS + network location.
 *
 * We take whatever the OS already has (`getLastKnownLocation`) and ask for a single fresh fix.
 */
object Locator {

    fun allowed(c: Context): Boolean =
        c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /** Age of a fix. Use the monotonic clock the fix was taken on, so a clock change cannot move it. */
    private fun ageMs(l: Location): Long =
        (SystemClock.elapsedRealtimeNanos() - l.elapsedRealtimeNanos) / 1_000_000

    private fun spot(l: Location) = Spot(
        l.latitude, l.longitude,
        l.accuracy.roundToInt().takeIf { l.hasAccuracy() },
    )

    /**
     * Ask the OS for a fresh fix and deliver it (or null) on the main thread.
     *
     * Returns a cancel that stops the OS listener.
     */
    @Suppress("MissingPermission")
    fun fix(c: Context, waitMs: Long = 10_000L, done: (Spot?) -> Unit): () -> Unit {
        if (!allowed(c)) {
            done(null)
            return {}
        }
        val lm = c.getSystemService(LocationManager::class.java)
        val providers = lm.getProviders(true)
        // The most accurate cached fix that is still fresh.
        val recent = providers.mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
            .filter { ageMs(it) < FRESH_MS }
            .minByOrNull { it.accuracy }
        // A cached fix under FRESH_MS (2 min) answers at once without a listener, so the cancel is
        // a no-op.
        if (recent != null) {
            done(spot(recent))
            return {}
        }
        // Prefer GPS, then network, then any other enabled provider. The passive provider is
        // skipped because it never starts a fix of its own.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { it in providers }
            ?: providers.firstOrNull { it != LocationManager.PASSIVE_PROVIDER }
            ?: run {
                done(null)
                return {}
            }
        val main = Handler(Looper.getMainLooper())
        var finished = false
        // lateinit because `finish` removes `l`, while `l`'s callback calls `finish`.
        lateinit var l: LocationListener

        // Exactly one terminal outcome: deliver, or cancel. Cancelling also removes the
        // OS listener, so a cancelled fix can never fire `done` later.
        fun finish(spot: Spot?, deliver: Boolean) {
            if (finished) return
            finished = true
            lm.removeUpdates(l)
            if (deliver) done(spot)
        }
        l = listener { finish(spot(it), true) }
        try {
            lm.requestLocationUpdates(provider, 0L, 0f, l, Looper.getMainLooper())
        } catch (_: RuntimeException) {
            // Registration threw, so `done(null)` is delivered at once and the returned cancel
            // does nothing.
            finish(null, true)
            return {}
        }
        // With no fix within waitMs (10 s by default), null is delivered and the listener is
        // removed.
        main.postDelayed({ finish(null, true) }, waitMs)
        // Cancel is posted to the main thread, where the listener and the timeout also run, so
        // `finished` is only read and written there; deliver=false means a cancelled fix never
        // calls `done`.
        return { main.post { finish(null, false) } }
    }

    /** Is the device's location provider turned on? */
    fun enabled(c: Context): Boolean = runCatching {
        // A failed query counts as enabled.
        val lm = c.getSystemService(LocationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }.getOrDefault(true)

    /** A free best-effort fix from cache, no waiting. */
    fun lastKnown(c: Context): Spot? {
        if (!allowed(c)) return null
        val lm = c.getSystemService(LocationManager::class.java)
        val providers = lm.getProviders(true)
        // The age limit here is 10 min, looser than FRESH_MS.
        val best = providers.mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
            .filter { ageMs(it) < 10 * 60_000L }
            .minByOrNull { it.accuracy }
        return best?.let { spot(it) }
    }

    /**
     * Continuous updates, at most every 3 s or 2 m. A recent cached fix is delivered first.
     * Returns a cancel.
     */
    @Suppress("MissingPermission")
    fun watch(c: Context, update: (Spot) -> Unit): () -> Unit {
        if (!allowed(c)) return {}
        val lm = c.getSystemService(LocationManager::class.java)
        val providers = lm.getProviders(true)
        val recent = providers.mapNotNull { p -> runCatching { lm.getLastKnownLocation(p) }.getOrNull() }
            .filter { ageMs(it) < 10 * 60_000L }
            .minByOrNull { it.accuracy }
        if (recent != null) update(spot(recent))
        val l = listener { update(spot(it)) }
        // One listener serves both providers, so `removeUpdates(l)` stops both. Each request is
        // guarded so that a failing provider does not stop the other.
        for (p in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (p !in providers) continue
            runCatching { lm.requestLocationUpdates(p, 3000L, 2f, l, Looper.getMainLooper()) }
        }
        return { lm.removeUpdates(l) }
    }

    private fun listener(got: (Location) -> Unit) = object : LocationListener {
        override fun onLocationChanged(l: Location) = got(l)
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(p: String?, s: Int, e: Bundle?) {}
        override fun onProviderEnabled(p: String) {}
        override fun onProviderDisabled(p: String) {}
    }

    private const val FRESH_MS = 2 * 60_000L
}
