package it.blackout.mesh

import android.content.Context
import android.content.SharedPreferences

/**
 * The queue of message ids this user has reported but not yet sent.
 */
object NostrReports {
    private fun prefs(c: Context) = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)
    private const val CAP = 200

    fun report(c: Context, messageId: String) {
        // Reporting an id that is already queued leaves the set unchanged.
        val s = pending(c) + messageId
        // Bound it, keeping the newest.
        prefs(c).edit().putStringSet("reports", s.toList().takeLast(CAP).toSet()).apply()
    }

    /**
     * The stored set is copied so it is never changed in place.
     */
    fun pending(c: Context): Set<String> = prefs(c).getStringSet("reports", emptySet())!!.toSet()

    /** Remove the ones sent; the rest stay queued. */
    fun sent(c: Context, ids: Collection<String>) {
        // Ids that are not queued are ignored.
        prefs(c).edit().putStringSet("reports", pending(c) - ids.toSet()).apply()
    }
}
