package it.blackout.mesh

import java.util.LinkedHashMap

/**
 * Resume cursors kept per relay AND per mailbox, together with owed spans,
 * persisted as a comma-separated `key=value` string. The single source of
 * the key's format and of its LRU eviction.
 */
class RelaySince(saved: String = "") {
    /**
     * Insertion order doubles as recency order, so the first key is the one evicted.
     */
    private val at = LinkedHashMap<String, Long>()
    @Volatile
    var changed = false
        private set

    init {
        saved.split(',').forEach { entry ->
            val eq = entry.lastIndexOf('=')
            // Entries with no '=' or a non-numeric value are skipped, so an empty string loads
            // nothing.
            if (eq > 0) entry.substring(eq + 1).toLongOrNull()?.let { at[entry.substring(0, eq)] = it }
        }
    }

    @Synchronized
    operator fun get(relay: String, mailbox: Int): Long? = at[key(relay, mailbox)]

    /** Advance-only: a cursor never moves back to an earlier time. */
    @Synchronized
    fun advance(relay: String, mailbox: Int, t: Long) {
        val k = key(relay, mailbox)
        val prev = at[k]
        if (prev != null && prev >= t) return
        // Removing the key first moves it to the end, because a plain put keeps its old position.
        at.remove(k); at[k] = t; changed = true
        while (at.size > MAX) at.remove(at.keys.first())
    }

    /** The owed span (from, until), or null when none is held. */
    @Synchronized
    fun owed(relay: String, mailbox: Int): Pair<Long, Long>? {
        val k = key(relay, mailbox)
        val f = at[k + FROM] ?: return null
        val u = at[k + UNTIL] ?: return null
        // An empty or inverted span reads as nothing owed, and so does a span with one bound
        // evicted.
        return if (f < u) f to u else null
    }

    /** Replace the owed span — one per cursor, a later owe SUPERSEDES.
     *  An empty span only clears the owe and is never stored. */
    @Synchronized
    fun owe(relay: String, mailbox: Int, from: Long, until: Long) {
        val k = key(relay, mailbox)
        // A repeated identical owe leaves changed untouched.
        if (at[k + FROM] == from && at[k + UNTIL] == until) return
        // Non-short-circuit `or` so that both bounds are always removed.
        val dropped = (at.remove(k + FROM) != null) or (at.remove(k + UNTIL) != null)
        if (from < until) {
            at[k + FROM] = from; at[k + UNTIL] = until
            while (at.size > MAX) at.remove(at.keys.first())
        }
        if (dropped || from < until) changed = true
    }

    @Synchronized
    fun save(): String {
        // Cleared under the lock, so a concurrent advance is not lost.
        changed = false
        return at.entries.joinToString(",") { (k, v) -> "$k=$v" }
    }

    /**
     * Example: relay "r" with mailbox 5 gives "r|0005". Mailboxes are masked to 16 bits, so
     * 0x10005 shares that key.
     */
    private fun key(relay: String, mailbox: Int) = "$relay|" + "%04x".format(mailbox and 0xffff)

    companion object {
        // Appended to the cursor key, e.g. "r|0005|from".
        private const val UNTIL = "|until"
        private const val FROM = "|from"
        const val MAX = 400 // most entries kept before the oldest is evicted
    }
}
