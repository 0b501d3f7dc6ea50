package it.blackout.mesh

/**
 * The packets this phone has forwarded, stored as key -> packet timestamp.
 *
 *   - At most [max] entries; when over, the entries with the oldest timestamps are evicted.
 *   - changed is set when add() stores a new entry, and cleared by save().
 *   - save() returns the string to persist: "key=ts,key=ts,..."
 *   - The constructor parses a previously persisted string.
 */
class FromRelays(saved: String = "", private val max: Int = MAX) {

    private val at = HashMap<String, Long>()

    @Volatile var changed = false
        private set

    init {
        for (part in saved.split(',')) {
            val eq = part.lastIndexOf('=')
            // Skips parts with no '=' or an empty key, including the single empty part from an
            // empty string. lastIndexOf lets a key contain '='.
            if (eq <= 0) continue
            val ts = part.substring(eq + 1).toLongOrNull() ?: continue
            at[part.substring(0, eq)] = ts
        }
        // A saved string may hold more than max entries.
        trim()
    }

    @Synchronized
    fun add(p: Packet) {
        val k = MeshRouter.key(p)
        // A repeated key keeps its first timestamp and does not set changed.
        if (k in at) return
        at[k] = p.ts
        trim()
        // If the new entry had the oldest timestamp, trim removes it again and the map is
        // unchanged.
        if (k in at) changed = true
    }

    @Synchronized fun contains(key: String) = key in at

    @Synchronized fun size() = at.size

    /** Marks as saved. The caller persists the returned string. */
    @Synchronized
    fun save(): String {
        changed = false
        return at.entries.joinToString(",") { "${it.key}=${it.value}" }
    }

    /** Evicts the entry with the oldest timestamp until at most max remain. */
    private fun trim() {
        while (at.size > max) {
            at.remove(at.entries.minByOrNull { it.value }!!.key)
        }
    }

    companion object {
        const val MAX = 1000
        const val PREF = "fromRelays"
    }
}
