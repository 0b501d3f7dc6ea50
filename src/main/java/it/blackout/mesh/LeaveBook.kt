/*
 * Tracks members reported as leaving, keyed by id with any leading "web-" removed so both forms
 * share one entry. sweep() drops stale records, or moves them into removals under a
 * caller-supplied key when the member is no longer current. saved and parse() round-trip the whole
 * book and back copy(), equals() and hashCode().
 */
package it.blackout.mesh

class LeaveBook {
    data class Record(
        val member: String,
        val ts: Long,
        val epoch: Long,
        val taken: Long,
    )

    /**
     * Keyed by plain id; the first record taken for a member stands and later reports return
     * false.
     */
    val records = HashMap<String, Record>()
    /**
     * Keyed by the string the removal callback returns, not by member; the value's member field
     * still names who left.
     */
    val removals = HashMap<String, Record>()

    fun isEmpty(): Boolean = records.isEmpty() && removals.isEmpty()

    private fun plain(id: String): String = id.removePrefix("web-")

    fun take(member: String, ts: Long, epoch: Long, now: Long): Boolean {
        val m = plain(member)
        if (m in records) return false
        records[m] = Record(m, ts, epoch, now)
        return true
    }

    fun record(member: String): Record? = records[plain(member)]

    fun left(member: String): Boolean {
        val m = plain(member)
        return m in records || removals.values.any { it.member == m }
    }

    fun hides(member: String, ts: Long): Boolean {
        val m = plain(member)
        // Hidden only when ts is strictly later: with a recorded ts of 100, ts 101 is hidden and
        // ts 100 is not.
        records[m]?.let { if (ts > it.ts) return true }
        return removals.values.any { it.member == m && ts > it.ts }
    }

    fun sweep(
        inCurrent: (String) -> Boolean,
        removal: (String) -> String?,
        held: Set<String>,
        now: Long,
    ): Boolean {
        val before = saved
        for ((m, r) in records.toList()) {
            // A record stays only while its member is current and under KEEP_MS old; a stale
            // record of a current member is dropped, not moved.
            if (inCurrent(m) && now - r.taken < LeaveNote.KEEP_MS) continue
            records.remove(m)
            if (!inCurrent(m)) removal(m)?.let { removals[it] = r }
        }
        removals.keys.retainAll(held)
        // True when the saved form changed.
        return saved != before
    }

    /**
     * Sorted so the output and equality don't depend on HashMap order.
     */
    val saved: List<String> get() =
        records.values.sortedBy { it.member }.map { "r ${it.member} ${it.ts} ${it.epoch} ${it.taken}" } +
        removals.entries.sortedBy { it.key }
            .map { "x ${it.key} ${it.value.member} ${it.value.ts} ${it.value.epoch} ${it.value.taken}" }

    fun copy(): LeaveBook = parse(saved)

    override fun equals(other: Any?): Boolean = other is LeaveBook && other.saved == saved

    override fun hashCode(): Int = saved.hashCode()

    companion object {
        // Lines with the wrong field count or unreadable numbers are skipped; a later line for a
        // key replaces an earlier one.
        fun parse(saved: List<String>): LeaveBook {
            val book = LeaveBook()
            for (line in saved) {
                val p = line.split(' ')
                when {
                    p.size == 5 && p[0] == "r" -> {
                        val ts = p[2].toLongOrNull()
                        val epoch = p[3].toLongOrNull()
                        val taken = p[4].toLongOrNull()
                        if (ts != null && epoch != null && taken != null)
                            book.records[p[1]] = Record(p[1], ts, epoch, taken)
                    }
                    p.size == 6 && p[0] == "x" -> {
                        val ts = p[3].toLongOrNull()
                        val epoch = p[4].toLongOrNull()
                        val taken = p[5].toLongOrNull()
                        if (ts != null && epoch != null && taken != null)
                            book.removals[p[1]] = Record(p[2], ts, epoch, taken)
                    }
                }
            }
            return book
        }
    }
}
