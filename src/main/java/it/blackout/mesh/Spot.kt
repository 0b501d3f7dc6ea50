/*
 * Holds a latitude and longitude with an optional accuracy. It renders them as text and parses
 * them back out of message text, keeping only coordinates that pass isValid.
 */
package it.blackout.mesh

import java.util.Locale

/** A location, with an optional accuracy. */
data class Spot(val lat: Double, val lon: Double, val accuracy: Int? = null) {
    val isValid: Boolean
        get() = lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0

    val text: String
        get() = buildString {
            append(String.format(Locale.ROOT, "%.5f,%.5f", lat, lon))
            if (accuracy != null && accuracy in 0..99_999) append(" ±").append(accuracy).append("m")
        }

    val plusCode: String?
        get() = if (isValid) PlusCode.encode(lat, lon) else null

    companion object {
        fun last(text: String): Spot? {
            // "📍" is two UTF-16 chars, so i + 3 skips it and the space.
            val i = text.lastIndexOf("📍 ")
            if (i < 0) return null
            val parts = text.substring(i + 3).split(" ")
            val coords = parts.first().split(",")
            if (coords.size != 2) return null
            val lat = coords[0].num() ?: return null
            val lon = coords[1].num() ?: return null
            // Accepts a token like "±12m", which gives 12. Anything else leaves accuracy null.
            val acc = parts.getOrNull(1)
                ?.takeIf { it.startsWith("±") && it.endsWith("m") }?.drop(1)?.dropLast(1)
                ?.takeIf { it.length in 1..5 && it.all { c -> c in '0'..'9' } }?.toInt()
            return Spot(lat, lon, acc).takeIf { it.isValid }
        }

        private fun String.num(): Double? =
            if (length > 12 || any { it !in '0'..'9' && it != '.' && it != '-' }) null else toDoubleOrNull()
    }
}
