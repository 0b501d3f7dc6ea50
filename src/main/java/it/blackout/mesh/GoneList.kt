package it.blackout.mesh

/**
 * Ids the user decided to forget, so nothing can carry them back.
 *
 * Deleting a group or a chat is not enough on its own. Another member's
 * phone still has the message and may send it again, and the mesh forwards
 * it to every phone in reach. Each arrival would put it on this one's feed
 * again, well after it was thrown away.
 *
 * So the ids are remembered here.
 *
 * Bounded on purpose. When it is full the oldest are forgotten first, so a
 * message old enough to have been forgotten may reappear once.
 */
class GoneList(private val cap: Int = CAP) {

    /** One remembered arrival. The group says which feed it points at, so
     *  the sweeps can take a feed apart. */
    class Entry(val key: String, val ts: Long, val group: String)

    private val map = HashMap<String, Entry>()
    val size get() = map.size
    operator fun contains(key: String) = key in map
    fun keys(): Set<String> = HashSet(map.keys)

    /** The remembered arrivals, oldest first. */
    fun entries(): List<Entry> = map.values.sortedBy { it.ts }

    companion object {
        const val CAP = 5_000
        /** How long a remembered arrival is kept: one week. */
        const val AGE_MS = 7L * 86_400_000
    }


    /** Add ids. Returns the oldest ones dropped to stay within the cap. */
    fun add(new: Collection<Entry>, ): List<String> {
        // A key already here is overwritten, so re-adding it takes the new ts and group. If `new`
        // repeats a key, the last one wins.
        for (e in new) map[e.key] = e
        // Trimming waits until the whole batch is in, so a batch larger than the cap also loses
        // its own oldest entries. Example with cap 5,000: 4,990 held plus 20 new gives 5,010, and
        // the 10 oldest are dropped.
        if (map.size > cap) {
            // Sort the oldest first. A HashMap keeps no order, and a plain
            // take-first would throw away arbitrary arrivals instead of the
            // oldest ones.
            val drop = map.values.sortedBy { it.ts }.take(map.size - cap).map { it.key }
            for (id in drop) map.remove(id)
            return drop
        }
        return emptyList()
    }

    /** Forget anything older than a week, returning what to drop. */
    fun expire(now: Long): List<String> {
        // Strictly older. An entry whose ts is exactly now - AGE_MS (604,800,000 ms) is kept until
        // the next call.
        val hit = map.values.filter { it.ts < now - AGE_MS }.map { it.key }
        for (id in hit) map.remove(id)
        return hit
    }

    /** What to do with a message that arrives. Not remembered: read it.
     *  Remembered: pass it on if `opens` says so, otherwise only carry it. */
    enum class Arrival { READ, CARRY, PASS_ON }
    fun arrival(key: String, opens: () -> Boolean): Arrival = when {
        key !in map -> Arrival.READ
        // `opens` is only called for a remembered key. A READ never runs it.
        opens() -> Arrival.PASS_ON
        else -> Arrival.CARRY
    }

    /** Forget everything a given group left behind, returning what was dropped. */
    fun forgetGroup(group: String): List<String> {
        val hit = map.values.filter { it.group == group }.map { it.key }
        for (id in hit) map.remove(id)
        return hit
    }
}
