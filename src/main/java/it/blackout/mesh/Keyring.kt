package it.blackout.mesh

import java.security.MessageDigest
import kotlin.math.abs

/**
 * Holds every epoch key the group has had and decides which one is current.
 */
class Keyring {
    /** True once the group was closed; no new key is admitted from scratch. */
    @get:Synchronized @set:Synchronized
    var closed = false

    private val list = ArrayList<Epoch>()
    private val parts = RecentIds(MAX_PARTS)
    /** Whether `parts` changed since the last [partsToSave]. */
    private var partsChanged = false

    /** Recent failed opens per maker. */
    private val unopened = HashMap<String, ArrayDeque<Long>>()
    /** Recent accepted moves per maker. */
    private val lately = HashMap<String, ArrayDeque<Long>>()
    /** When each maker's stale move was last answered. */
    private val answered = HashMap<String, Long>()

    /** What taking a move did with it. */
    sealed class Taken {
        /** Nothing changed. */
        object Ignored : Taken()
        /** A new epoch was kept; [moveTo] is set when the line moves to it. */
        class Added(val epoch: Epoch, val moveTo: String?, val back: Boolean) : Taken()
        /** A counted admin removed us. */
        class Removed(val number: Long, val rank: Int, val by: String) : Taken()
        /** A move that should have reached us but whose part did not open. */
        class LeftOut(val number: Long, val rank: Int) : Taken()
        /** The group is closed. */
        object Closed : Taken()
    }

    /** The converged timer and who set it. */
    data class Timer(val seconds: Int?, val by: String?, val counts: Boolean = false)

    /** One key of the group, with its members, admins and the timer it carries. */
    class Epoch(
        val number: Long,
        val made: Long,
        val secret: ByteArray,
        val members: List<String> = emptyList(),
        val admins: List<String> = emptyList(),
        val code: String? = null,
        val via: String? = null,
        val removes: String? = null,
        val by: String? = null,
        val rank: Int = Int.MAX_VALUE,
        @Volatile var messageKeys: MessageKeys? = null,
        val taken: Long = made,
        val timerRaw: Int? = null,
        val timerSetHere: Boolean = false,
        timer: Int? = null,
        timerBy: String? = null,
        timerCounts: Boolean = false,
    ) {
        /**
         * Set internally so retime can rewrite timers after each change.
         */
        @Volatile var timer: Int? = timer
            internal set
        @Volatile var timerBy: String? = timerBy
            internal set
        @Volatile var timerCounts: Boolean = timerCounts
            internal set

        val group: GroupCrypto = GroupCrypto.fromSecret(secret)
        val receipts: GroupCrypto = group.receipts()
        val intros: GroupCrypto = group.intros()
        val hash: String = sha256(secret)
        val id: String = sha256("$hash|$number|${by ?: ""}|${code ?: ""}|${removes ?: ""}".toByteArray())

        /**
         * The later of when the epoch was made and when it was taken here.
         */
        val since: Long get() = maxOf(made, taken)

        /** The same key without members, kept only to read older traffic. */
        fun forReadingOnly(): Epoch = Epoch(number, made, secret, emptyList(), admins, code, via, removes, by, rank,
            messageKeys, taken, timerRaw, timerSetHere, null, null, timerCounts)

        /**
         * Prefers the members of the message keys when they are present.
         */
        val roster: List<String> get() = messageKeys?.members ?: members

        /**
         * A "web-" prefix is ignored when matching members.
         */
        fun lists(sender: String): Boolean = sender.removePrefix("web-") in roster

        fun open(p: Packet): GroupCrypto.Opened? {
            val keys = messageKeys
            if (keys != null) {
                val header = group.header(p)
                if (header != null) {
                    val (slot, step) = header
                    val key = keys.key(slot, step)
                    if (key != null) {
                        val opened = group.openWith(key, slot, step, p)
                        if (opened != null) {
                            // The per-message key must belong to the claimed sender.
                            if (keys.members.getOrNull(slot) != opened.message.sender.removePrefix("web-")) return null
                            opened.leaf = Leaf(this, slot, step)
                            opened.opener = this
                            return opened
                        }
                    }
                }
            }
            val opened = group.openSigned(p)?.takeIf { lists(it.message.sender) } ?: return null
            opened.opener = this
            return opened
        }

        fun openReceipt(p: Packet): GroupCrypto.Opened? =
            receipts.openSigned(p)?.takeIf { lists(it.message.sender) }

        companion object {
            /**
             * The stored secret is MessageKeys.outer of the given one, while message keys derive
             * from the given one.
             */
            fun fresh(number: Long, made: Long, secret: ByteArray, members: List<String>, admins: List<String>,
                      code: String? = null, via: String? = null, removes: String? = null, by: String? = null,
                      rank: Int = Int.MAX_VALUE, taken: Long = made, timerRaw: Int? = null,
                      timerSetHere: Boolean = false, timer: Int? = null, timerCounts: Boolean = false): Epoch =
                Epoch(number, made, MessageKeys.outer(secret), members, admins, code, via, removes, by, rank,
                    MessageKeys.of(secret, members), taken, timerRaw, timerSetHere, timer, null, timerCounts)

            private fun sha256(b: ByteArray): String =
                MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
        }
    }

    @Synchronized
    fun add(e: Epoch): Boolean {
        // Equal ids mean same secret, number, maker, code and removed member.
        if (list.any { it.id == e.id }) return false // exact duplicate

        list.add(e)
        // Keep only a few read-only epochs per maker.
        val by = e.by
        if (e.members.isEmpty() && by != null) {
            val theirs = list.filter { it.members.isEmpty() && it.by == by }
            if (theirs.size > MAX_READING_PER_MAKER) {
                // maxWith picks the last in order, so the lowest-numbered, lowest-ranked read-only
                // epoch of this maker goes first.
                list.remove(theirs.maxWith(order))
            }
        }
        // Over the cap, drop the last read-only epoch first, else the last of all.
        if (list.size > MAX_EPOCHS) {
            // Read-only epochs are sacrificed before any epoch with members.
            val pool = list.filter { it.members.isEmpty() }.ifEmpty { list }
            list.remove(pool.maxWith(order))
        }
        // Timers depend on neighbouring numbers, so every add recomputes them all.
        retime()
        return true
    }

    /** Recomputes each epoch's timer, number by number, from its own setting
     *  or from the epoch it moved out of. */
    private fun retime() {
        val cur = currentOrNull() ?: return

        // Runs in ascending number order so each epoch reads a previous epoch's timer that was
        // already recomputed in this pass.
        for (e in list.sortedBy { it.number }) {
            val empty = e.members.isEmpty()
            if (empty && !standsIn(e)) {
                e.timer = null
                e.timerBy = null
                e.timerCounts = false
                continue
            }
            // prev is true only when a non-empty epoch is held at the number just below.
            val prev = list.any { it.number == e.number - 1 && it.members.isNotEmpty() }
            val leaders = if (prev) counting(e.number - 1, cur) else emptyList()
            if (empty) {
                // A standing-in read-only epoch counts its own timer whenever it carries one;
                // standsIn already required its maker to be an admin.
                e.timerCounts = e.timerRaw != null
            } else if (prev) {
                // Only an admin of the previous epoch sets the timer.
                e.timerCounts = e.timerRaw != null &&
                    leaders.any { (e.by ?: "") in it.admins }
            }
            val standIns = list.filter {
                it.number == e.number - 1 && it.members.isEmpty() &&
                    it.timerRaw != null && standsIn(it)
            }
            // The first in order among the previous leaders and standing-in read-only epochs
            // supplies the timer when this epoch sets none.
            val provisional = (leaders + standIns).minWithOrNull(order)
            val raw = e.timerRaw
            if (e.timerCounts && raw != null) {
                if (e.timerSetHere) {
                    e.timerBy = e.by
                } else if (provisional != null) {
                    // Same value as the previous epoch keeps the earlier setter; a changed value
                    // credits this maker; e.g. 60 over 60 keeps the old setter, 60 over 30 names
                    // e.by, and over no timer leaves none.
                    e.timerBy = when {
                        provisional.timer == raw -> provisional.timerBy
                        provisional.timer != null -> e.by
                        else -> null
                    }
                }
                e.timer = raw
            } else if (provisional != null) {
                e.timer = provisional.timer
                e.timerBy = provisional.timerBy
            }
        }
    }

    /** Whether a read-only epoch still counts on the line: its maker won the
     *  number, isn't out since, and is an admin of the winning and previous epochs. */
    private fun standsIn(e: Epoch): Boolean {
        val by = e.by ?: return false
        if (!e.members.isEmpty() || !won(e) || outSince(by, e.number)) return false
        val winner = list.filter { it !== e && it.number == e.number && !it.members.isEmpty() }
            .minWithOrNull(order) ?: return false
        if (!winner.admins.contains(by)) return false
        // With no non-empty previous epoch held, only an admin's own move (rank BY_ADMIN) may
        // stand in.
        return list.filter { it.number == e.number - 1 && !it.members.isEmpty() }
            .minWithOrNull(order)?.let { by in it.admins }
            ?: (e.rank == BY_ADMIN)
    }

    /** One epoch per number: the counted chain. */
    @Synchronized
    fun lineEpochs(): List<Epoch> = list
        .filter { !it.members.isEmpty() || standsIn(it) }
        .groupBy { it.number }.toSortedMap()
        .map { (_, v) -> v.minWith(order) }

    /** The current epoch's timer. */
    @Synchronized
    fun timer(): Timer = currentOrNull()
        ?.let { Timer(it.timer, it.timerBy, it.timerCounts) } ?: Timer(null, null)

    /** Every epoch's timer, by epoch id. */
    @Synchronized
    fun timers(): Map<String, Timer> =
        list.associate { it.id to Timer(it.timer, it.timerBy, it.timerCounts) }

    /** Whether this move's maker may set the group's timer. */
    @Synchronized
    fun setsTimer(r: Rekey, maker: String) =
        currentOrNull()?.let { counting(r.epoch - 1, it).any { p -> maker in p.admins } } ?: false

    /** Everyone listed in any held epoch. */
    @Synchronized
    fun everyone(): Set<String> = list.flatMapTo(HashSet()) { it.members }

    @Synchronized
    fun inGroup(id: String) =
        list.any { id in it.members } &&
            list.none { it.removes == id && won(it) }

    @Synchronized
    fun openedParts(): List<String> = parts.toList()

    @Synchronized
    fun restoreParts(marks: Collection<String>) = marks.forEach { this.parts.add(it) }

    /** Anything new since the last save? Clears the flag. */
    @Synchronized
    fun partsToSave(): Boolean { val c = partsChanged; partsChanged = false; return c }

    private fun triedOut(maker: String, now: Long, joining: Boolean): Boolean {
        // abs counts failures within an hour either side, so a clock that steps backwards still
        // counts them.
        fun recent(moves: ArrayDeque<Long>) = moves.count { abs(now - it) < HOUR_MS }

        if ((unopened[maker]?.let { recent(it) } ?: 0) >= MAX_UNOPENED_PER_HOUR)
            return true
        if (joining) {
            val anyone = unopened.values.sumOf { recent(it) }
            // While joining (no epoch held), failures from all makers together are capped too.
            if (anyone >= MAX_UNOPENED_JOINING) return true
        }
        return false
    }

    private fun didNotOpen(maker: String, now: Long) {
        // Clearing everything past 400 makers bounds memory at the cost of forgetting all counts.
        if (unopened.size > 400) unopened.clear()
        unopened.getOrPut(maker) { ArrayDeque() }.apply {
            addLast(now)
            while (size > MAX_UNOPENED_PER_HOUR) removeFirst()
        }
    }

    /** Whether a number lies past the kept window: a later epoch began more
     *  than [KEEP_MS] ago. */
    private fun past(number: Long, made: Long, now: Long): Boolean {
        val newerSince = list.filter { it.number > number }.map { it.since }.minOrNull()
        // E.g. with KEEP_MS of seven days, a number whose next epoch began eight days ago, and
        // which was itself made over seven days ago, is past.
        return newerSince != null && maxOf(newerSince, made) < now - KEEP_MS
    }

    @Synchronized
    fun current(): Epoch = currentOrNull()!!

    @Synchronized
    fun currentOrNull(): Epoch? = list.minWithOrNull(order)

    /** The first epoch in order that came from a move. */
    @Synchronized
    fun lastMove(): Epoch? = list.filter { it.code != null }.minWithOrNull(order)

    /** Whether `e` won its number and is, or shares a number with, a move. */
    @Synchronized
    fun leads(e: Epoch) = won(e) && (
        lastMove() === e || list.any { it !== e && it.code != null && it.number == e.number })

    /** Who the moves at `number` removed, reading winners and current admins first. */
    private fun goneAt(number: Long): Set<String> {
        val admins = currentOrNull()?.admins ?: return emptySet<String>()
        val gone = HashSet<String>()
        for (m in list.filter { it.code != null && it.number == number }
                .sortedWith(order)) {
            // A maker already removed here removes no one.
            if (m.by !in gone && (won(m) || m.by in admins)) {
                m.removes?.let { gone.add(it) }
            }
        }
        return gone
    }

    private fun outSince(id: String?, from: Long): Boolean =
        id != null && list.any { it.removes == id && it.number >= from && won(it) }

    /** Current members that some move already removed. */
    @Synchronized
    fun stillToRemove(): List<String> {
        val cur = currentOrNull() ?: return emptyList()
        val gone = list.filter { it.code != null }.map { it.number }.distinct()
            .flatMap { goneAt(it) }.toSet()
        return cur.members.filter { it in gone }
    }

    /** Admins of rival epochs at the current number who aren't current admins. */
    @Synchronized
    fun rivalAdmins(): List<String> {
        val cur = currentOrNull() ?: return emptyList()
        val gone = goneAt(cur.number)
        return list.filter { it.number == cur.number && it !== cur && it.by !in gone }
            .flatMap { it.admins }.distinct() - cur.admins.toSet() - gone
    }

    @Synchronized
    fun movedOn(r: Rekey, maker: String): Boolean {
        val cur = currentOrNull() ?: return false
        // outSince from 0 means no winning move ever removed the maker.
        return r.removal && maker in cur.admins && !outSince(maker, 0)
    }

    /** Tries to open and keep the epoch a move carries for `me`. */
    @Synchronized
    fun take(r: Rekey, maker: String, me: String, door: String, oldDoor: Boolean,
             removedAt: Pair<Long, Int>?, now: Long = System.currentTimeMillis(), pinned: Boolean = true,
             removedBy: String? = null, named: Boolean = pinned, inUse: Collection<String> = emptyList(),
             timer: Int? = null, open: (ByteArray) -> ByteArray?): Taken {
        val rank = rank(r, maker)
        val mine = r.parts.firstOrNull { it.first == me }
        // Listed as a member but given no part: ignored rather than treated as a removal.
        if (mine == null && me in r.members) return Taken.Ignored
        // While a removal is recorded, only a removal that carries a part for us and outranks it
        // is looked at.
        if (removedAt != null && (!r.removal || mine == null || !undoes(r, rank, removedAt, removedBy)))
            return Taken.Ignored
        val admins = admit(r, maker, if (oldDoor) door else null, now, pinned) ?: return Taken.Ignored
        val cur = currentOrNull()
        val overruled = oldDoor && overrules(r, maker, door)
        // A removal naming us takes effect at or above the current number, or below it when it
        // overrules the move through the old door, unless a senior move at its number exists.
        if (r.removal && r.answers == me && cur != null &&
            (r.epoch >= cur.number || overruled) && !outranked(r, maker))
            return Taken.Removed(r.epoch, rank, maker)
        if (mine == null) {
            // With no epoch held, a named removal without a part for us closes the group for good.
            return if (r.removal && cur == null && named) {
                closed = true
                Taken.Closed
            } else Taken.Ignored
        }
        if (!r.removal && cur != null && r.epoch < cur.number && past(r.epoch, r.made, now))
            return Taken.Ignored
        val standing = standing(r, maker)
        // The mark is stored only after a successful open, so a part that failed to open can still
        // be retried later.
        val mark = partMark(mine.second, maker, r)
        if (parts.contains(mark)) return Taken.Ignored
        val triedOut = triedOut(maker, now, cur == null)
        // Once the maker is tried out, open is not even called, and the miss is not counted again
        // below.
        val opened = if (!triedOut) open(mine.second) else null
        val unboxed = opened?.let { Rekey.unbox(it, r.removal) }
        if (unboxed != null) {
            val (secret, code) = unboxed
            // A code already in use is refused before the mark is stored.
            if (code != null && code in inUse) return Taken.Ignored
            parts.add(mark)
            partsChanged = true
            // A non-removal below the current number is kept only for reading.
            val readOnly = cur != null && r.epoch < cur.number && !r.removal
            val counts = timer != null &&
                (if (cur == null) maker in r.admins else r.removal || standing == BY_ADMIN)
            val inherited = cur?.let { counting(r.epoch - 1, it).firstOrNull() }?.timer
            val e = Epoch.fresh(r.epoch, r.made, secret, r.members, admins, code,
                if (r.removal) door else null, if (r.removal) r.answers else null, maker, standing, now, timer,
                timer = if (readOnly) null else inherited, timerCounts = counts)
            // Computed before add, because adding the new epoch can change the current epoch and
            // so which admins count at the previous number.
            val exempt = exempt(r, maker)
            if (!add(if (readOnly) e.forReadingOnly() else e)) return Taken.Ignored
            if (!exempt) arrived(maker, now)
            val moves = code != null && (leads(e) || overruled && won(e))
            if (moves) dropAbove(e.number)
            return Taken.Added(e, if (moves) code else null, removedAt != null)
        }
        if (!triedOut) didNotOpen(maker, now)
        // An unopened part is reported only for a plain move that is ahead of us, or at our number
        // when our epoch is not a move and ranks no better.
        return if (!r.removal && !oldDoor && cur != null && (r.epoch > cur.number ||
                r.epoch == cur.number && cur.code == null && standing <= cur.rank))
            Taken.LeftOut(r.epoch, standing) else Taken.Ignored
    }

    /** Whether a removal outranks the one recorded at `at`. */
    private fun undoes(r: Rekey, seniority: Int, at: Pair<Long, Int>, by: String?): Boolean {
        // Same number: the lower admin index is senior and wins.
        if (r.epoch == at.first) return seniority < at.second
        // Earlier number: compare against the remover's place among the admins before that number.
        return r.epoch < at.first && by != null && seniority < place(r.epoch - 1, by)
    }

    /** Whether a removal below the move through `door` outranks every later move. */
    private fun overrules(r: Rekey, maker: String, door: String): Boolean {
        val moved = list.filter { it.code != null && it.via == door }.minWithOrNull(order) ?: return false
        if (r.removal && r.epoch < moved.number) {
            val rank = rank(r, maker)
            if (rank != Int.MAX_VALUE) {
                return list.none {
                    it.code != null && it.number > r.epoch &&
                        it.by.let { by -> by == null || place(r.epoch - 1, by) <= rank }
                }
            }
        }
        return false
    }

    @Synchronized
    fun dropAbove(number: Long) {
        list.removeAll { it.number > number }
        retime()
    }

    @Synchronized
    fun removedBefore(id: String, ts: Long): Boolean =
        list.any { it.removes == id && ts > it.made && won(it) }

    @Synchronized
    fun shutOut(id: String, ts: Long, had: Boolean): Boolean {
        val lived = list.filter { it.members.isNotEmpty() }
        // If any epoch with members is held and none lists id, it is shut out outright.
        if (lived.isNotEmpty() && lived.none { id in it.members }) return true
        // A removal does not shut out a message from before it when the sender was already known.
        return list.any { it.removes == id && won(it) && !(had && ts <= it.made) }
    }

    /** Whether `id` is listed in every counted epoch from `e` to the current one
     *  and wasn't removed. */
    @Synchronized
    fun listsThrough(id: String, e: Epoch): Boolean {
        val bare = id.removePrefix("web-")
        val cur = currentOrNull() ?: return false
        // Identity check: e must be one of the held epochs, not an equal copy.
        if (list.none { it === e }) return false
        if (e.members.isEmpty() || e.number > cur.number) return false
        // Every number from e to the current one needs a held non-empty epoch listing id.
        for (n in e.number..cur.number) {
            val held = list.filter { it.number == n && !it.members.isEmpty() }
                .minWithOrNull(order) ?: return false
            if (bare !in held.members) return false
        }
        return list.none { it.removes == bare && won(it) }
    }

    /** Whether no other epoch of the same number sorts before `e`. */
    @Synchronized
    fun won(e: Epoch): Boolean =
        list.none { it !== e && it.number == e.number && order.compare(it, e) < 0 }

    @Synchronized
    fun rank(r: Rekey, maker: String) =
        place(r.epoch - 1, maker)

    /** The best admin index of `id` among the counted epochs at `number`. */
    private fun place(number: Long, id: String): Int {
        val cur = currentOrNull() ?: return Int.MAX_VALUE
        // A number not held at all gives no rank, rather than falling back to the current epoch.
        if (list.none { it.number == number }) return Int.MAX_VALUE
        return counting(number, cur).map { it.admins.indexOf(id) }
            .filter { it >= 0 }.minOrNull() ?: Int.MAX_VALUE
    }

    @Synchronized
    fun standing(r: Rekey, maker: String): Int {
        if (r.removal) return rank(r, maker)
        // With nothing held, a maker is an admin only by the move's own admin list.
        val cur = currentOrNull() ?: return if (maker in r.admins) BY_ADMIN else Int.MAX_VALUE
        if (counting(r.epoch - 1, cur).any { maker in it.admins }) return BY_ADMIN
        return Int.MAX_VALUE
    }

    @Synchronized
    fun outranked(r: Rekey, maker: String): Boolean {
        val me = rank(r, maker)
        return list.any { it.code != null && it.number == r.epoch && it.rank < me }
    }

    /** The admins a move's epoch is to carry, or null if the move is refused. */
    @Synchronized
    fun admit(r: Rekey, maker: String, oldDoor: String?,
              now: Long = System.currentTimeMillis(), pinned: Boolean = true): List<String>? {
        // Epoch must be between 1 and 2^53, made not negative nor more than ten minutes ahead, and
        // at most 100 members.
        if (r.epoch !in 1L..MAX_EPOCH || r.made < 0 ||
            r.made > now + MAX_AHEAD_MS ||
            r.members.size > MAX_MEMBERS) return null
        val cur = currentOrNull()
        // The first epoch is admitted only fresh, pinned and while the group is open, with the
        // move's own admins.
        if (cur == null) return if (oldDoor == null && pinned && !closed) r.admins else null
        // E.g. at current number 10, moves up to 1010 are allowed.
        if (r.epoch > cur.number + MAX_JUMP) return null
        // A removed maker's moves are refused.
        if (list.any { it.removes == maker && won(it) &&
                (!r.removal || it.number == r.epoch - 1 || oldDoor == null && it.number > r.epoch) }) return null
        // A removal needs the number it builds on to be held.
        if (r.removal && list.none { it.number == r.epoch - 1 }) return null
        val prev = counting(r.epoch - 1, cur)
        val counted = prev.any { maker in it.admins }
        // A removal needs a counted admin, and the removed member may not appear in the new list.
        if (r.removal && (!counted || r.answers in r.members)) return null
        if (oldDoor != null) {
            val recross = list.filter { it.code != null && it.via == oldDoor }
                .minWithOrNull(order) ?: return null
            if (if (r.removal)
                    r.epoch > recross.number ||
                        (r.epoch < recross.number && !overrules(r, maker, oldDoor))
                else r.epoch >= recross.number) return null
        }
        if (!counted) {
            if (tooSoon(maker, r.made) || manyLately(maker, now)) return null
        }
        val member = list.any { maker in it.members }
        if (r.epoch < cur.number) {
            if (!member) return null
            // Below the current number a non-admin cannot change admins; the previous leader's
            // admins are kept.
            return if (counted) r.admins else prev[0].admins
        }
        // A non-admin may only re-key the same membership it is part of.
        if (!counted && (maker !in prev[0].members ||
                r.members.toSet() != prev[0].members.toSet())) return null
        return if (counted) r.admins else prev[0].admins
    }

    /** Every held epoch, current first. */
    @Synchronized
    fun all(): List<Epoch> {
        val cur = currentOrNull() ?: return emptyList()
        return listOf(cur) + list.filter { it !== cur }
    }

    /**
     * Drops epochs that a later epoch replaced more than [KEEP_MS] ago, and any
     * epoch sharing a number with a dropped winner. The current epoch always
     * survives.
     */
    @Synchronized
    fun expire(now: Long): List<Epoch> {
        val cur = currentOrNull() ?: return emptyList()
        val doomed = ArrayList<Epoch>()
        for (e in list) {
            if (e === cur) continue
            // Epochs with nothing held above them never expire.
            val anchor = list.filter { it.number > e.number }
                .map { it.since }.minOrNull() ?: continue
            // E.g. made nine days ago with the next epoch begun eight days ago: both older than
            // seven days, so it is dropped.
            if (maxOf(anchor, e.made) < now - KEEP_MS) doomed.add(e)
        }
        // Rivals at a number whose winner is dropped go with it, except the current epoch.
        val remove = doomed + list.filter { it !== cur && it !in doomed &&
            doomed.any { d -> d.number == it.number && won(d) } }
        list.removeAll(remove.toSet())
        return remove
    }

    /** Whether this maker already has an epoch made within an hour of `made`. */
    @Synchronized
    fun tooSoon(maker: String, made: Long) =
        list.any { it.by == maker && abs(it.made - made) < HOUR_MS }

    /**
     * Counts arrivals within the last hour, including any stamped in the future.
     */
    private fun manyLately(maker: String, now: Long) =
        (lately[maker]?.count { now - it < HOUR_MS } ?: 0) >= MAX_KEYS_PER_HOUR

    private fun arrived(maker: String, now: Long) {
        if (lately.size > 400) lately.clear()
        lately.getOrPut(maker) { ArrayDeque() }.apply {
            addLast(now)
            while (size > MAX_KEYS_PER_HOUR) removeFirst()
        }
    }

    /** The non-empty epochs at `number`, in order, leaving out makers removed
     *  since (except the first); falls back to `cur`. */
    private fun counting(number: Long, cur: Epoch): List<Epoch> {
        val found = list.filter { it.number == number && !it.members.isEmpty() }
            .sortedWith(order)
            .filterIndexed { i, e -> i == 0 || !outSince(e.by, number) }
        // Falling back to cur means an unheld previous number is judged by the current epoch.
        return found.ifEmpty { listOf(cur) }
    }

    /** Whether a maker's moves skip the per-hour count. */
    private fun exempt(r: Rekey, maker: String): Boolean {
        val cur = currentOrNull() ?: return true
        return counting(r.epoch - 1, cur).any { maker in it.admins }
    }

    /** Whether a current member sent a stale move that should be answered,
     *  at most once an hour per member. */
    @Synchronized
    fun behind(r: Rekey, maker: String, now: Long = System.currentTimeMillis()): Boolean {
        val cur = currentOrNull() ?: return false
        if (!r.removal && r.epoch < cur.number && r.made > cur.made &&
            r.made <= now + MAX_AHEAD_MS && maker in cur.members) {
            val last = answered[maker]
            // At most one answer per member per hour, either side of now.
            if (last != null && abs(now - last) < HOUR_MS) return false
            if (answered.size > 400) answered.clear()
            answered[maker] = now
            return true
        }
        return false
    }

    companion object {
        /** Rank given to an admin's own non-removal move. */
        const val BY_ADMIN = Int.MAX_VALUE - 1
        const val HOUR_MS = 3_600_000L
        const val KEEP_MS = 604_800_000L
        private const val MAX_AHEAD_MS = 600_000L
        const val MAX_DELAY_MS = 21_600_000L
        private const val MAX_EPOCH = 9_007_199_254_740_992L
        private const val MAX_EPOCHS = 64
        /** The largest step a move may take over the current number. */
        private const val MAX_JUMP = 1_000L
        private const val MAX_KEYS_PER_HOUR = 4
        const val MAX_MEMBERS = 100
        private const val MAX_PARTS = 512
        private const val MAX_READING_PER_MAKER = 4
        private const val MAX_UNOPENED_JOINING = 16
        private const val MAX_UNOPENED_PER_HOUR = 4

        /** Total order over epochs: highest number first, then moves before
         *  plain epochs, then the senior maker, then hash, maker and code. */
        private val order: Comparator<Epoch> = compareByDescending<Epoch> { it.number }
            .thenBy { it.code == null }
            .thenBy { it.rank }
            .thenBy { it.hash }
            .thenBy { it.by ?: "" }
            .thenBy { it.code ?: "" }

        /** A short hash identifying one opened part of one move. */
        fun partMark(box: ByteArray, maker: String, r: Rekey): String =
            MessageDigest.getInstance("SHA-256").run {
                update(box)
                // The digest binds the box to maker, number, time and removal flag; 16 bytes give
                // 32 hex characters.
                digest("|$maker|${r.epoch}|${r.made}|${if (r.removal) 1 else 0}".toByteArray())
            }.take(16).joinToString("") { "%02x".format(it) }

        /**
         * E.g. due seven days and six hours after made.
         */
        fun overdue(made: Long, now: Long): Boolean = now >= made + KEEP_MS + MAX_DELAY_MS

        fun weeklyDue(made: Long, now: Long, delay: Long): Boolean = now >= made + KEEP_MS + delay
    }
}
