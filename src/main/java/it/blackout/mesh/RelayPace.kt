package it.blackout.mesh

/**
 * Pacing counters for one relay, read and written across threads.
 */
class RelayPace {
    /**
     * Each field is volatile on its own, and the two are written separately.
     */
    @Volatile var from = 0L
    @Volatile var n = 0
}
