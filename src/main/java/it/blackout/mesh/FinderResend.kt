package it.blackout.mesh

/**
 * When and with what text a HELP check-in is sent again.
 */
object FinderResend {

    /** Minimum time between resends. */
    const val EVERY_MS = 10 * 60_000L

    /** A HELP older than this is not resent any more. */
    const val MAX_AGE_MS = 24 * 60 * 60_000L

    /**
     * Should the HELP be sent again?
     *
     * `ownClockAfter` means a newer own check-in exists, so the HELP is not resent.
     */
    fun due(newest: CheckIn, newestTs: Long, now: Long, lastResend: Long, ownClockAfter: Boolean = false): Boolean {
        if (newest != CheckIn.HELP || ownClockAfter) return false
        val age = now - newestTs
        // A timestamp from the future gets no resend.
        if (age < 0 || age >= MAX_AGE_MS) return false
        // A last resend in the future counts as due.
        if (lastResend > now) return true
        // Due at exactly 10 minutes; a lastResend of 0 is due once now reaches 600000.
        return now - lastResend >= EVERY_MS
    }

    /** Is the own clock at or after the HELP's timestamp? */
    fun clockAfter(ownClock: Long?, helpTs: Long): Boolean = ownClock != null && ownClock >= helpTs

    /**
     * The text to resend: a fresh HELP with the current battery and spot, keeping
     * the needs and people from the old text.
     */
    fun text(old: String, battery: Int?, spot: Spot?): String =
        CheckIn.HELP.text(battery, spot, CheckIn.needs(old), CheckIn.people(old))

    /** Key prefix for the stored resend times. */
    const val PREF = "finderResend."
}
