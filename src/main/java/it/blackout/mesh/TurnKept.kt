package it.blackout.mesh

/** Cache LRU di istanze, con un turno che evita di reinserire valori
 *  costruiti prima di uno svuotamento. */
internal open class TurnKept<V : Any>(private val max: Int) {
    private var turn = 0
    private val kept = object : LinkedHashMap<String, V>(
        16, 0.75f, true
    ) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, V>) =
            size > max
    }

    fun get(id: String, make: () -> V?): V? {
        val gen: Int
        synchronized(kept) {
            kept[id]?.let { return it }
            gen = turn
        }
        // Built outside the lock, so two callers may both build one.
        val v = make() ?: return null
        // Skipped if clear ran while make was building, so a stale value is never cached.
        synchronized(kept) { if (turn == gen) kept[id] = v }
        return v
    }

    fun clear(): Int = synchronized(kept) {
        kept.clear()
        // Returns the turn before the increment.
        turn++
    }

    val size: Int
        get() = synchronized(kept) { kept.size }
}
