package it.blackout.mesh

import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/** "just now" / "3 min ago" / "2 h ago" / "4 d ago" for a timestamp (epoch ms). */
fun ago(ts: Long, now: Long = System.currentTimeMillis()): String {
    // Whole seconds, truncated. Example: 7,300 s gives "2 h ago"; a future ts gives "just now".
    val s = (now - ts) / 1000
    return when {
        s < 60 -> "just now"
        s < 3600 -> "${s / 60} min ago"
        s < 86_400 -> "${s / 3600} h ago"
        else -> "${s / 86_400} d ago"
    }
}

/** A day key, YYYYDDD: equal for every instant of one local date, unequal across any
 *  two. */
fun dayOf(ts: Long): Int = Calendar.getInstance().run {
    // The day of year is at most 366, so year*1000 + day never collides across years.
    timeInMillis = ts
    get(Calendar.YEAR) * 1000 + get(Calendar.DAY_OF_YEAR)
}

/** Full date and time for an exact timestamp, following the device locale. */
fun fullTime(ts: Long): String =
    DateFormat.getDateTimeInstance(
        DateFormat.MEDIUM, DateFormat.SHORT,
    ).format(Date(ts))

/** The time of day of [ms], in the phone's 12- or 24-hour format. */
fun clock(c: android.content.Context, ms: Long): String =
    android.text.format.DateFormat.getTimeFormat(c).format(Date(ms))
