package it.blackout.mesh

import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle distance and bearing between [Spot]s, and their wording. */
object Geo {

    /** Metres, by the haversine formula. */
    fun distance(a: Spot, b: Spot): Double {
        val r = 6_371_008.8 // mean Earth radius
        val p1 = Math.toRadians(a.lat)
        val p2 = Math.toRadians(b.lat)
        val dp = Math.toRadians(b.lat - a.lat)
        val dl = Math.toRadians(b.lon - a.lon)
        val h = sin(dp / 2).pow(2) + cos(p1) * cos(p2) * sin(dl / 2).pow(2)
        // Rounding can push sqrt(h) just above 1 for near-antipodal points, and asin would then
        // return NaN.
        return 2 * r * asin(minOf(1.0, sqrt(h)))
    }

    /** Degrees clockwise from north, 0–360. */
    fun bearing(a: Spot, b: Spot): Double {
        val p1 = Math.toRadians(a.lat)
        val p2 = Math.toRadians(b.lat)
        val dl = Math.toRadians(b.lon - a.lon)
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        // atan2 gives -180 to 180. For example, -90 becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /** Eight points of the compass. */
    fun compassWord(bearing: Double): String {
        val words = listOf("North", "Northeast", "East", "Southeast",
            "South", "Southwest", "West", "Northwest")
        // Adding 22.5 centres each 45° sector on its point. For example, 350 gives (350 + 360 +
        // 22.5) / 45 = 16.3, and 16 % 8 = 0, which is North.
        val n = (((bearing % 360) + 360 + 22.5) / 45).toInt() % 8
        return words[n]
    }

    /** Rounded distance: to 5 m, to 10 m, to 0.1 km, then to whole kilometres. */
    fun meters(d: Double): String = when {
        // For example, 47 m gives 47 / 5 = 9.4, rounded to 9, shown as "45 m".
        d < 100 -> "${(d / 5).roundToInt() * 5} m"
        d < 1000 -> "${(d / 10).roundToInt() * 10} m"
        // Locale.ROOT keeps '.' as the decimal mark. For example, 1234 m shows as "1.2 km".
        d < 10_000 -> String.format(Locale.ROOT, "%.1f km", d / 1000)
        else -> "${(d / 1000).roundToInt()} km"
    }
}
