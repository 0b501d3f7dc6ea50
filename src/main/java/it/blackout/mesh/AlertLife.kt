package it.blackout.mesh

/** An alert lasts a week from its timestamp. */
object AlertLife {
    const val WEEK_MS = 7L * 24 * 3600_000

    /**
     * Never less than a minute, never more than a week; a positive timer
     * shortens it, but not below a minute.
     */
    fun timeout(ts: Long, now: Long, timerMs: Long? = null): Long {
        // An alert already past its week still gets one minute.
        val end = (ts + WEEK_MS - now).coerceIn(60_000L, WEEK_MS)
        // A zero or negative timer is ignored; a 30-second timer becomes 60 seconds.
        return minOf(end, timerMs?.takeIf { it > 0 }?.coerceAtLeast(60_000L) ?: Long.MAX_VALUE)
    }
}
