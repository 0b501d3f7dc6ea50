package it.blackout.mesh

/**
 * Messages that arrived before their key, waiting for it, per channel and up to
 * [max] entries per channel.
 */
class KeyWait<C, T>(private val max: Int = MAX) {
    class Entry<T>(val key: String, val sender: String, val row: String?, val item: T)

    /**
     * Insertion order makes the first value the one waiting longest.
     */
    private val channels = HashMap<C, LinkedHashMap<String, Entry<T>>>()
    /** row -> (channel, key), so a delete is O(1). */
    private val rows = HashMap<String, Pair<C, String>>()

    /**
     * Returns whether it was parked. Only a message that was actually shown is
     * parked; an earlier entry for the same row is dropped first, and a key that is
     * already waiting is not parked twice.
     */
    fun message(
        key: String, channel: C, sender: String, id: String, shown: Boolean, item: T,
    ): Boolean {
        if (!shown) return false
        /**
         * This drops the row's earlier entry even when it sits on another channel.
         */
        rows[id]?.let { (c, k) -> remove(c, k) }
        /**
         * The sender is stored without "web-", so [take] must be given the bare sender.
         */
        return put(channel, Entry(key, sender.removePrefix("web-"), id, item))
    }

    /** Parks a receipt; it has no row. */
    fun receipt(key: String, channel: C, sender: String, item: T): Boolean =
        put(channel, Entry(key, sender.removePrefix("web-"), null, item))

    private fun put(channel: C, e: Entry<T>): Boolean {
        val held = channels.getOrPut(channel) { LinkedHashMap() }
        if (held.containsKey(e.key)) return false
        /** At the cap, the entry that has been waiting longest goes. */
        while (held.size >= max && held.isNotEmpty()) {
            val oldest = held.values.first()
            held.remove(oldest.key)
            // The row link is cleared only if it still points at this key.
            oldest.row?.let { if (rows[it]?.second == oldest.key) rows.remove(it) }
        }
        held[e.key] = e
        e.row?.let { rows[it] = channel to e.key }
        return true
    }

    /** Everything from [sender] that was waiting on [channel], removed and returned. */
    fun take(channel: C, sender: String): List<Entry<T>> {
        val held = channels[channel] ?: return emptyList()
        // The matches are copied to a list first, so removing them does not change the map
        // mid-iteration.
        val fromSender = held.values.filter { it.sender == sender }
        for (e in fromSender) remove(channel, e.key)
        return fromSender
    }

    /** Drops the waiting entries for the given rows and returns them. */
    fun forget(ids: Collection<String>): List<Entry<T>> {
        // Rows with nothing waiting are skipped.
        return ids.mapNotNull { r -> rows[r]?.let { (c, k) -> remove(c, k) } }
    }

    /** Drops everything waiting on [channel]. */
    fun forgetChannel(channel: C) {
        channels.remove(channel)?.values?.forEach {
            it.row?.let { r -> if (rows[r]?.second == it.key) rows.remove(r) }
        }
    }

    fun count(channel: C): Int = channels[channel]?.size ?: 0

    private fun remove(channel: C, key: String): Entry<T>? {
        val held = channels[channel] ?: return null
        val e = held.remove(key) ?: return null
        e.row?.let { if (rows[it]?.second == key) rows.remove(it) }
        // Empty channels are dropped so the map does not keep stale empty entries. [count] then
        // gives 0.
        if (held.isEmpty()) channels.remove(channel)
        return e
    }

    companion object {
        /** Default cap on entries waiting per channel; the oldest is dropped first. */
        const val MAX = 1000
    }
}
