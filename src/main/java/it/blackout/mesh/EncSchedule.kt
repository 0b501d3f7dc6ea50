package it.blackout.mesh

/** The pure rotation logic for per-group encryption keys — when to make a new one and which
 *  old ones to delete. */
object EncSchedule {
    /**
     * 604,800,000 ms; KEEP_MS below is 1,209,600,000 ms.
     */
    const val ROTATE_MS = 7 * 24 * 60 * 60_000L
    const val KEEP_MS = 14 * 24 * 60 * 60_000L
    const val MAX_KEYS = 8

    /** One encryption key generation and when it went live and when it was replaced. */
    data class Entry(val n: Int, val made: Long, val replaced: Long = 0)

    /**
     * Tokens without exactly three numeric fields are dropped, so malformed input yields fewer or
     * no entries.
     */
    fun parse(s: String): List<Entry> = s.split(',').mapNotNull { tok ->
        val p = tok.split(':')
        if (p.size != 3) null else runCatching { Entry(p[0].toInt(), p[1].toLong(), p[2].toLong()) }.getOrNull()
    }

    /**
     * Inverse of parse, e.g. "0:1000:5000,1:5000:0".
     */
    fun save(list: List<Entry>): String = list.joinToString(",") { "${it.n}:${it.made}:${it.replaced}" }

    /** Is a new key due? Yes when the newest has been live for a week (or there is none). */
    fun due(list: List<Entry>, now: Long): Boolean {
        val newest = list.lastOrNull() ?: return true
        return now - newest.made >= ROTATE_MS
    }

    /** Marks every not yet replaced entry as replaced and appends the next generation. */
    fun rotated(list: List<Entry>, now: Long): List<Entry> {
        // replaced == 0 marks the live key; it is stamped with now.
        val closed = list.map { if (it.replaced == 0L) it.copy(replaced = now) else it }
        // E.g. numbers 0,1,3 give 4; an empty list gives 0.
        val next = (list.maxOfOrNull { it.n } ?: -1) + 1
        return closed + Entry(next, now)
    }

    /** Which entries to delete: replaced at least [KEEP_MS] ago, or beyond the newest [MAX_KEYS]. */
    fun expired(list: List<Entry>, now: Long): List<Entry> {
        // The live key (replaced == 0) never expires by age.
        val fromAge = list.filter { it.replaced != 0L && now - it.replaced >= KEEP_MS }
        // The list is oldest-first, so with 10 left the first 2 go.
        val fromCount = (list - fromAge.toSet()).dropLast(MAX_KEYS)
        return fromAge + fromCount
    }

    /** True when [ts] is later than [known]. */
    fun isNewer(known: Long, ts: Long): Boolean = ts > known
}
