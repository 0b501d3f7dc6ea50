package it.blackout.mesh

/**
 * Whether a pending SAFE mark set at some time is still wanted: only for [MAX_WAIT_MS]
 * afterwards, and not if the clock reads earlier than the mark.
 */
object WaitingSafe {
    const val MAX_WAIT_MS = 120_000L

    /**
     * With at = 1000, now = 121000 is still wanted and 121001 is not.
     */
    fun stillWanted(at: Long, now: Long): Boolean = now >= at && now - at <= MAX_WAIT_MS
}
