package it.blackout.mesh

/**
 * The board's list as text, remade at most once per [freshMs], with a stamp that only
 * moves forward when the text changes.
 */
class BoardList(private val freshMs: Long) {
    var made = 0
        private set
    private var list = "[]"
    /**
     * MIN_VALUE marks that no list has been made yet, so the first get always makes one.
     */
    private var madeAt = Long.MIN_VALUE

    /**
     * The list and its stamp. The list is remade when older than [freshMs] or when the
     * clock went back; the stamp rises only when the text changes, to at least [wall].
     */
    @Synchronized fun get(clock: Long, wall: Long, make: () -> String): Pair<String, Long> {
        if (madeAt == Long.MIN_VALUE || clock - madeAt >= freshMs || clock < madeAt) {
            val fresh = make()
            // Counts every make, including those whose text did not change.
            made++
            // The first list always gets a stamp; later ones only when they differ.
            if (stamp == 0L || fresh != list) {
                list = fresh
                // The stamp always rises: with stamp 1000 and wall 900 it becomes 1001.
                stamp = wall.coerceAtLeast(stamp + 1)
            }
            madeAt = clock
        }
        return list to stamp
    }

    /** Forces the next [get] to remake the list. */
    @Synchronized fun stale() { madeAt = Long.MIN_VALUE }

    /**
     * 0 means no list has been stamped yet.
     */
    private var stamp = 0L
}
