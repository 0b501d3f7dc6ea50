package it.blackout.mesh

/**
 * When a held message has been kept long enough to remove. Pure, so the rule can
 * be tested on its own.
 */
object KeepLess {
    /** How long a message is held after it arrived. */
    const val KEEP_MS: Long = 24 * 60 * 60 * 1000

    /** Arrival time of an own message that was never sent. */
    const val UNSENT = -1L

    /**
     * The arrival time to keep: the saved one when there is one, [UNSENT] for an
     * own unsent message, else the time it was written.
     */
    fun arrival(saved: Long, written: Long, ownUnsent: Boolean): Long =
        if (saved != 0L) saved
        else if (ownUnsent) UNSENT
        else written

    /**
     * A value of at least 1 excludes [UNSENT] and an unset 0. A future arrival is never due, and
     * it takes strictly more than 24 h.
     */
    fun due(at: Long, now: Long): Boolean =
        at >= 1 && at <= now && now - at > KEEP_MS

    /** A held message: when it arrived, its timestamp and its group. */
    class Held(val at: Long, val ts: Long, val group: String)

    /** The keys of the held messages that are due. */
    fun due(held: Map<String, Held>, now: Long): List<String> =
        held.filterValues { due(it.at, now) }.keys.toList()
}
