package it.blackout.mesh

import java.util.Locale
import kotlin.collections.HashMap

/**
 * Per group member: the newest check-in clock, the newest check-in and what has been posted
 * about them. The whole book can be written out as text lines ([saved]) and read back ([parse]).
 */
class QuietBook {

    /**
     * One member's clock.
     *
     * @property id The clock id as the member sent it.
     * @property mark Which encoding it arrived in; compared after `ts` and `id` by [beats].
     * @property learned When this clock reached us.
     */
    data class Clock(
        val member: String,
        val id: String,
        val mark: String,
        val ts: Long,
        val deadline: Long,
        /** Where the member asked to be found, for as long as it is kept. */
        val spot: Spot?,
        val learned: Long,
        val alerted: Boolean = false,
        val scheduled: Boolean = false,
        val keepers: List<String> = emptyList(),
    ) {
        /** The newest clock wins outright, a tie goes to the larger id, then to the larger mark. */
        fun beats(o: Clock) =
            compareValuesBy(this, o, Clock::ts, Clock::id, Clock::mark) > 0
    }

    /** Where a member's clock stands at a given moment. */
    sealed class State {
        /** Checked in at or after the deadline. */
        data class CheckedIn(val at: Long, val deadline: Long) : State()
        /**
         * The deadline has not passed yet.
         */
        data class Running(val deadline: Long) : State()
        /**
         * The deadline has passed, at most twelve hours ago, and no check-in came after the clock.
         */
        data class RanOut(val deadline: Long) : State()
    }

    /** Best known clock per member. */
    val clocks = HashMap<String, Clock>()

    /** Newest check-in time per member. */
    val checkIns = HashMap<String, Long>()

    /** Per member: when we last posted, and the newest clock `ts` that post covered. */
    val posted = HashMap<String, Pair<Long, Long>>()

    val isEmpty get() = clocks.isEmpty() && checkIns.isEmpty() && posted.isEmpty()

    /**
     * Takes a clock for [member] if it is still recent enough and beats the one we hold.
     * Returns whether the member's clock is held afterwards.
     */
    @Suppress("ParameterListWithTooManyParams")
    fun take(member: String, id: String, mark: String, ts: Long, deadline: Long,
             spot: Spot?,
             now: Long, highRisk: Boolean): Boolean {
        // With or without the "web-" prefix, a member maps to the same entry.
        val r = member.removePrefix("web-")
        if (!keeps(ts, now, highRisk)) return false
        // The spot is only kept for a clock with a deadline, and never under high risk.
        val candidate = Clock(r, id, mark, ts, deadline, spot.takeIf { !highRisk && deadline != 0L }, now)
        val inc = clocks[r]
        if (inc != null && !candidate.beats(inc)) return false
        // A check-in newer than this clock means the spot is no longer needed.
        val cleared = if ((checkIns[r] ?: Long.MIN_VALUE) > candidate.ts) candidate.copy(spot = null)
        else candidate
        clocks[r] = cleared
        // Bounded: over the cap, the clock with the oldest `ts` is dropped.
        if (clocks.size > MAX_RECORDS)
            // The newly stored clock can itself be the one evicted, and then take returns false.
            // Ties on `ts` go to the smaller member, so the same member is dropped every time.
            clocks.values.minWithOrNull(compareBy(Clock::ts, Clock::member))?.let { clocks.remove(it.member) }
        return r in clocks
    }

    /** Returns whether this genuinely newer check-in replaced the remembered one. */
    fun checkIn(member: String, ts: Long, now: Long, highRisk: Boolean): Boolean {
        val r = member.removePrefix("web-")
        // A check-in at the same time as the remembered one is refused, so a repeated check-in
        // returns false.
        if (!keeps(ts, now, highRisk) || ts <= (checkIns[r] ?: Long.MIN_VALUE)) return false
        checkIns[r] = ts
        // A check-in newer than the clock clears the clock's spot.
        clocks[r]?.let { if (ts > it.ts) clocks[r] = it.copy(spot = null) }
        return true
    }

    /** Whether [member]'s clock has a deadline and no check-in has come since it was sent. */
    fun armed(member: String): Boolean {
        val c = clocks[member.removePrefix("web-")]
        // Elvis binds tighter than `<=`, so a member with no check-in reads as Long.MIN_VALUE and
        // stays armed. A check-in stamped exactly at the clock's `ts` does not disarm it.
        return c != null && c.deadline != 0L && checkIns[c.member] ?: Long.MIN_VALUE <= c.ts
    }

    fun clock(member: String): Clock? = clocks[member.removePrefix("web-")]

    /**
     * Where [member]'s clock stands at [now], or null when there is nothing to say.
     *
     * A check-in newer than the clock counts only if it came at or after the deadline and the
     * deadline is at most twelve hours past; otherwise it silences the clock.
     */
    fun state(member: String, now: Long): State? {
        val c = clocks[member.removePrefix("web-")] ?: return null
        if (c.deadline == 0L) return null
        // Twelve hours is 43,200,000 ms. At exactly that many ms past the deadline the clock still
        // counts as current.
        val notTooLate = now - c.deadline <= QuietClock.LATE_MS
        val checkedAt = checkIns[c.member]?.takeIf { it > c.ts }
        if (checkedAt != null)
            // A check-in before the deadline, or more than twelve hours after it, gives null
            // rather than a Running state.
            return if (checkedAt >= c.deadline && notTooLate) State.CheckedIn(checkedAt, c.deadline) else null
        return when {
            now < c.deadline -> State.Running(c.deadline)
            // More than twelve hours overdue: nothing is said any more.
            !notTooLate -> null
            else -> State.RanOut(c.deadline)
        }
    }

    /** Forgets [member]'s clock and check-in. Returns whether there was either. */
    fun drop(member: String): Boolean {
        val r = member.removePrefix("web-")
        // This is checked before removing. The member's post record is kept.
        val any = r in clocks || r in checkIns
        clocks -= r
        checkIns -= r
        return any
    }

    /**
     * Forgets whatever is too old or belongs to someone no longer in the group, and clears
     * spots that should no longer be kept. Returns whether the book changed.
     */
    fun sweep(
        now: Long,
        highRisk: Boolean,
        // How long a spot may be kept after its clock was learned; null keeps it.
        positionMs: Long? = null,
        inGroup: (String) -> Boolean,
    ): Boolean {
        // Change is detected by comparing the whole text form before and after, so changes the
        // text form does not show are not counted.
        val before = saved
        clocks.entries.removeAll { (wire, c) ->
            !keeps(c.ts, now, highRisk) || !inGroup(wire)
        }
        // Under high risk no spot is kept; otherwise a spot goes once it is older than positionMs.
        for ((wire, c) in clocks.entries.toList()) {
            if (c.spot == null) continue
            // `&&` binds tighter than `||`: high risk always clears the spot, otherwise it needs
            // both a positionMs and that much time since the clock was learned.
            val spent = highRisk || positionMs != null && now - c.learned >= positionMs
            if (spent) clocks[wire] = c.copy(spot = null)
        }
        checkIns.entries.removeAll { (wire, at) ->
            !keeps(at, now, highRisk) || !inGroup(wire)
        }
        posted.entries.removeAll { (wire, pair) ->
            now - pair.first >= KEEP_MS || !inGroup(wire)
        }
        return saved != before
    }

    /**
     * Records that [keeper] holds [me]'s clock [clockId]. Returns whether it was new; a keeper
     * equal to [me] or a different clock id is refused.
     */
    fun addKeeper(me: String, clockId: String, keeper: String): Boolean {
        val r = me.removePrefix("web-")
        val k = keeper.removePrefix("web-")
        val incs = clocks[r] ?: return false
        // A keeper reported for a different clock id is refused, so keepers of a replaced clock
        // are never added to the new one.
        if (incs.id != clockId || k == r || k in incs.keepers) return false
        clocks[r] = incs.copy(keepers = incs.keepers + k)
        return true
    }

    /** The keepers of [me]'s clock that pass [member]. */
    fun keptBy(me: String, member: (String) -> Boolean): List<String> =
        clocks[me.removePrefix("web-")]?.keepers?.filter(member) ?: emptyList()

    /**
     * When an alert for [c] may be posted: now if nothing was posted for the member, null when
     * [late] and the last post already covered this clock, otherwise no sooner than
     * [ALERT_GAP_MS] after the last post.
     */
    fun postableAt(c: Clock, late: Boolean, now: Long): Long? {
        val confirmed = posted[c.member] ?: return now   // never posted for him
        // A late alert is suppressed once a post has covered this clock's `ts` or a newer one.
        if (late && c.ts <= confirmed.second) return null
        // With a post at 1,000,000 and now at 1,200,000, the next post may go at 1,600,000.
        return maxOf(now, confirmed.first + ALERT_GAP_MS)
    }

    /** Records a post for [c] at [now], keeping the newest clock `ts` it covered. */
    fun didPost(c: Clock, now: Long): Boolean {
        // The covered `ts` only grows, so a post for an older clock never lowers it.
        posted[c.member] = now to maxOf(c.ts, posted[c.member]?.second ?: Long.MIN_VALUE)
        return true
    }

    /** Armed clocks of other members that have not been alerted yet, earliest deadline first. */
    fun alerts(now: Long, me: String): List<Pair<Clock, QuietClock.Due>> =
        clocks.values.filter { it.member != me.removePrefix("web-") && !it.alerted && armed(it.member) }
            .sortedBy { it.deadline }
            .map { it to QuietClock.due(it.deadline, it.learned, now) }

    /**
     * Updates the alerted and scheduled flags of [member]'s clock if it still has [mark].
     * Returns whether anything changed.
     */
    fun note(member: String, mark: String, alerted: Boolean? = null, scheduled: Boolean? = null): Boolean {
        val r = member.removePrefix("web-")
        val c = clocks[r] ?: return false
        // A flag update is applied only while the held clock has the same mark.
        val b = if (c.mark == mark) c else return false
        val updated = b.copy(alerted = alerted ?: b.alerted, scheduled = scheduled ?: b.scheduled)
        // The updated clock is stored even when nothing changed; the return value only tells
        // whether it differs.
        return updated != b.also { clocks[r] = updated }
    }

    /** The book as text lines: clocks, then check-ins, then posts, each sorted by member. */
    val saved: List<String>
        get() {
            // Fixed precision and decimal point, whatever the locale.
            fun coord(d: Double?): String = d?.let { String.format(Locale.ROOT, "%.5f", it) } ?: "-"
            return clocks.values.sortedBy { it.member }.map {
                val p = it.spot
                val where = "${coord(p?.lat)} ${coord(p?.lon)} ${p?.accuracy ?: "-"}"
                val keepers = it.keepers.joinToString(",").ifEmpty { "-" }
                "c ${it.member} ${it.id} ${it.mark} ${it.ts} ${it.deadline} ${it.learned} ${it.alerted.compareTo(false)} ${it.scheduled.compareTo(false)} $where $keepers"
            } + checkIns.entries.sortedBy { it.key }.map { "i ${it.key} ${it.value}" } + posted.entries.sortedBy { it.key }
                .map { "a ${it.key} ${it.value.first} ${it.value.second}" }
        }

    /**
     * This is a round trip through text, so spots come back rounded to five decimals and spots
     * that fail isValid are dropped.
     */
    fun copy(): QuietBook = parse(saved)

    /**
     * Equality compares the text form, so books whose spots differ only past five decimals are
     * equal.
     */
    override fun equals(other: Any?): Boolean = other is QuietBook && other.saved == saved

    override fun hashCode(): Int = saved.hashCode()

    companion object {
        // Ten minutes.
        const val ALERT_GAP_MS = 600000L
        // 24 hours.
        const val KEEP_HIGH_RISK_MS = 86400000L
        // 36 hours.
        const val KEEP_MS = 129600000L
        const val MAX_RECORDS = 100

        /** Whether [state] is still a running or ran-out state for this verified [deadline]. */
        fun keeps(state: State?, deadline: Long, verified: Boolean) = verified && deadline != 0L && when (state) {
            is State.Running -> state.deadline == deadline
            is State.RanOut -> state.deadline == deadline
            else -> false
        }

        /** Reads lines written by [saved]; lines that do not parse are skipped. */
        @Suppress("MagicNumber")
        fun parse(saved: List<String>) = QuietBook().apply {
            for (line in saved) {
                val p = line.split(' ')
                // A clock line without keepers has twelve fields.
                if ((p.size == 12 || p.size == 13) && p[0] == "c") {
                    val ts = p[4].toLongOrNull()
                    val deadline = p[5].toLongOrNull()
                    val learned = p[6].toLongOrNull()
                    if (ts == null || deadline == null || learned == null) continue
                    val lat = p[9].toDoubleOrNull()
                    val lon = p[10].toDoubleOrNull()
                    val spot = if (lat != null && lon != null) Spot(lat, lon, p[11].toIntOrNull()).takeIf { it.isValid }
                    else null
                    val keepers = if (p.size == 13 && p[12] != "-") p[12].split(',').filter { it.isNotEmpty() }
                    else emptyList()
                    clocks[p[1]] = Clock(p[1], p[2], p[3], ts, deadline, spot, learned,
                        alerted = p[7] == "1",
                        scheduled = p[8] == "1", keepers = keepers)
                    continue
                }
                if (p.size == 3 && p[0] == "i") {
                    p[2].toLongOrNull()?.let { checkIns[p[1]] = it }
                    continue
                }
                if (p.size == 4 && p[0] == "a") {
                    val first = p[2].toLongOrNull()
                    val second = p[3].toLongOrNull()
                    if (first != null && second != null) posted[p[1]] = first to second
                }
            }
        }

        /** Whether something stamped [ts] is still recent enough to keep at [now]. */
        fun keeps(ts: Long, now: Long, highRisk: Boolean) = now - ts < if (highRisk) KEEP_HIGH_RISK_MS else KEEP_MS
    }
}
