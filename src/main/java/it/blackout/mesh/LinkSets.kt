package it.blackout.mesh

import java.util.LinkedHashMap

/**
 * Snapshot-driven link sets.
 *
 * - [sync] diffs a fresh room snapshot against the open sets.
 * - Members present in both are left untouched.
 * - Vanished keys are removed and their sets returned to the caller.
 * - New keys are built via [make] and handed to [start] under the same lock.
 */
internal class LinkSets<T>(
    private val make: (String) -> T,
    private val start: (T) -> Unit,
) {
    private val sets = LinkedHashMap<String, T>()
    private var running = false

    /** The last room applied by [sync]. */
    @Volatile
    var boxes: Map<String, List<Int>> = emptyMap()
        private set

    fun start() = synchronized(sets) { running = true }

    /** Stop and hand back every open set. */
    fun stop(): List<T> =
        synchronized(sets) {
            running = false
            val closing = sets.values.toList()
            // Sets are handed back, not closed here. sync returns null until start is called
            // again.
            sets.clear()
            closing
        }

    /**
     * Apply a fresh room as one atomic step.
     *
     * `now()` runs before the lock is taken; the diff is then applied under the same
     * lock that creates sets, so a concurrent [stop] sees either all of the new entries
     * or none.
     *
     * Returns the removed sets, or null when stopped and nothing was applied.
     */
    fun sync(now: () -> Map<String, List<Int>>): List<T>? {
        // Taken outside the lock so a slow snapshot doesn't block get, all or stop. If stop lands
        // meanwhile, the snapshot is dropped.
        val want = now()
        synchronized(sets) {
            if (!running) return null
            boxes = want
            // Tear down only members that left the room.
            val going = sets.keys.filter { it !in want }
            val closing = going.mapNotNull { sets.remove(it) }
            // Build then start the new boxes under the lock.
            val arriving = want.keys.filter { it !in sets }
            for (fp in arriving) {
                val set = make(fp)
                sets[fp] = set
                // Other threads' get, all or stop wait until this returns. If make or start
                // throws, sets built before it stay in the map.
                start(set)
            }
            return closing
        }
    }

    fun get(id: String): T? = synchronized(sets) { sets[id] }

    fun all(): List<T> = synchronized(sets) { sets.values.toList() }
}
