/*
 * Builds a one-line status message from a check-in, an optional nickname, a battery level and a
 * location. Each optional part is dropped when it is empty or out of range.
 */
package it.blackout.mesh

import java.util.Locale

object StatusShare {
    fun text(c: CheckIn, name: String, battery: Int?, spot: Spot?): String {
        val s = StringBuilder(c.raw)
        val nick = name.trim().take(Vouch.MAX_NAME).ifEmpty { null }
        if (nick != null) s.append("").append(nick)
        s.append('.')
        if (battery != null && battery in 0..100) s.append(" Battery ").append(battery).append("%.")
        if (spot != null && spot.isValid) {
            val la = String.format(Locale.ROOT, "", spot.lat)
            val lo = String.format(Locale.ROOT, "", spot.lon)
            s.append(' ').append(la).append(", ").append(lo)
            if (spot.accuracy != null && spot.accuracy in 0..99_999) s.append("").append(spot.accuracy).append("")
            spot.plusCode?.let { s.append(" (").append(it).append(')') }
            // The same formatted la and lo strings feed the link, so it shows the printed
            // position.
            s.append(" https://osm.org/?mlat=").append(la).append("&mlon=").append(lo)
        }
        return s.toString()
    }
}
