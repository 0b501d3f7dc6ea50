package it.blackout.mesh

import kotlin.random.Random

/**
 * Outbound queue toward the relays: own posts, candidates to check on the relays and missing packets to
 * republish. Every lane is bounded by entries (candidates and missing also by bytes); on overflow [loser]
 * picks the entry to drop, charging the neighbour that fills the lane most.
 */
class RelayOutbox(
    sent: Collection<String> = emptyList(),
    private val now: () -> Long = System::currentTimeMillis,
    // Random delay before a candidate becomes due for checking on the relays.
    private val jitter: () -> Long = { Random.nextLong(JITTER_MS) },
) {
    companion object {
        /** Failed placements after which a packet is given up. */
        const val TRIES = 3
        /** Entry bounds per lane; on the brim the eviction policy in put decides. */
        const val OWN_MAX = 500
        const val CANDIDATES_MAX = 5000
        const val MISSING_MAX = 2000
        /** Own posts younger than this go to the own lane. */
        const val FRESH_MS = 40 * 60_000L
        /** Byte bound of the candidate and missing lanes. */
        const val QUEUE_BYTES = 8L * 1024 * 1024
        /** Keys remembered as sent. */
        const val SENT_MAX = 3000
        /** Keys remembered as seen on the relays. */
        const val ON_RELAYS_MAX = 5000
        /** Maximum wait for the relays' answers; past it the flight fails and its packet is requeued. */
        const val ANSWER_MS = 30_000L
        /** Flights awaiting answers; past the bound the eldest is dropped. */
        const val FLIGHTS_MAX = 300
        const val JITTER_MS = 30_000L
        /** Items handed out and not yet posted or checked. */
        private const val HANDED_MAX = 200
        /** Neighbours kept by the rotation; past it only those still queued stay. */
        private const val LINKS_MAX = 256
    }

    private class Lane(val max: Int, val maxBytes: Long = Long.MAX_VALUE) {
        val q = HashMap<String, Item>()
        var bytes = 0L
            private set
        operator fun contains(k: String) = q.containsKey(k)
        fun add(i: Item) {
            // Removing the old entry first keeps bytes from counting the same key twice.
            remove(i.k)
            q[i.k] = i
            bytes += i.size
        }
        fun remove(k: String): Item? = q.remove(k)?.also { bytes -= it.size }
    }

    /** `from` is the neighbour who left it (empty for own posts). */
    internal class Item(val p: Packet, val k: String, val mine: Boolean, val from: String) {
        /**
         * Example: a 100-byte cipher counts as 118 bytes.
         */
        val size = p.cipher.size.toLong() + 18
    }

    /** A published packet awaiting the relays' answers: where it was sent, when, and who refused it.
     *  `over`: already failed, so that a later refusal or expiry does not count it twice. */
    private class Flight(val i: Item, val relays: Set<String>, val at: Long) {
        val refused = HashSet<String>()
        var over = false
    }

    // The own lane is bounded only by entries.
    private val own = Lane(OWN_MAX) // own posts, the newest goes first
    private val candidates = Lane(CANDIDATES_MAX, QUEUE_BYTES) // seen packets to check on the relays
    private val missing = Lane(MISSING_MAX, QUEUE_BYTES) // packets not found on the relays, to republish
    /** Failed placements per key. */
    private val tries = bounded<Int>(MISSING_MAX)
    /** When each candidate becomes due for checking. */
    private val due = bounded<Long>(CANDIDATES_MAX)
    /** Keys known to be on the relays. */
    private val sent: RecentIds = RecentIds(SENT_MAX, sent.filterTo(ArrayList()) { ':' in it })
    /** Keys seen on the relays. */
    private val onRelays = bounded<Boolean>(ON_RELAYS_MAX)
    /** Published packets awaiting answers, by event id. */
    private val flights = object : LinkedHashMap<String, Flight>() {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Flight>?): Boolean {
            if (size <= FLIGHTS_MAX) return false
            // A flight dropped before it failed would otherwise leave its key in flying for good,
            // and offer would refuse that packet forever.
            if (e != null && !e.value.over) flying.remove(e.value.i.k)
            return true
        }
    }
    /** Keys of flights not yet over. */
    private val flying = HashSet<String>()
    /** Items handed out by next and toCheck, kept until posted or checked. */
    private val handed = bounded<Item>(HANDED_MAX)
    /** Rotation among neighbours: when each was last served. */
    private var turns = 0L
    private val served = HashMap<String, Long>()

    private fun <V> bounded(max: Int) = object : LinkedHashMap<String, V>() {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, V>?) = size > max
    }

    // Volatile so that readers outside the lock see the latest value.
    @Volatile
    var changed = false
        private set

    /** Queues a packet unless already sent, in flight, seen on the relays or older than a week.
     *  `mine`: our own post; `from`: the neighbour who left it. */
    @Synchronized
    fun offer(p: Packet, mine: Boolean, from: String = "") {
        val now = now()
        val k = MeshRouter.key(p)
        // 604_800_000 ms is seven days.
        if (sent.contains(k) || k in flying || k in onRelays || p.ts < now - 604_800_000L) return
        // A packet offered again starts with no failed placements.
        tries.remove(k)
        val item = Item(p, k, mine, if (mine) "" else from)
        if (mine && p.ts > now - FRESH_MS) put(own, item)
        else if (k !in missing && k !in own && put(candidates, item)) {
            // Re-offers keep the first due time, so repeated sightings do not postpone the check.
            if (due[k] == null) due[k] = now + jitter()
        }
    }

    /** The next packet to publish: the newest own post, else (when [bridged]) a missing one by neighbour rotation. */
    @Synchronized
    fun next(bridged: Boolean): Pair<Packet, Boolean>? =
        (newest(own) ?: if (bridged) turn(missing) else null)?.also { handed[it.k] = it }?.let { it.p to it.mine }

    /** Drops the entries of the lane older than a week. */
    private fun old(q: Lane) {
        val cut = now() - 604_800_000L
        q.q.values.filter { it.p.ts < cut }.forEach { q.remove(it.k) }
    }

    private fun newest(q: Lane): Item? {
        old(q)
        return q.q.values.maxByOrNull { it.p.ts }?.also { q.remove(it.k) }
    }

    /**
     * Takes from [q] the newest item of the least recently served neighbour. Neighbours not yet in the
     * rotation are ranked first, in the order of their newest items.
     */
    private fun turn(q: Lane): Item? {
        old(q)
        val hot = q.q.values.filter { it.from !in served }.sortedWith(byAge)
        // The re-check gives each neighbour one number, taken from its newest item because hot is
        // sorted newest first; the numbers lie below every served one, so newcomers go first.
        var n = (served.values.minOrNull() ?: 0L) - hot.size - 1
        for (i in hot) if (i.from !in served) served[i.from] = ++n
        val i = q.q.values.minWithOrNull(compareBy<Item> { served[it.from] ?: 0L }.then(byAge)) ?: return null
        q.remove(i.k)
        served[i.from] = ++turns
        // Past the bound, neighbours with nothing left in the lane lose their place and rejoin as
        // new.
        if (served.size > LINKS_MAX) served.keys.retainAll(q.q.values.mapTo(HashSet()) { it.from })
        return i
    }

    /** Records the publication of [p] as [eventId] to [relays]. */
    @Synchronized
    fun posted(eventId: String, p: Packet, fromOwn: Boolean, relays: Set<String>) {
        val k = MeshRouter.key(p)
        val i = handed.remove(k) ?: Item(p, k, fromOwn, "")
        flights[eventId] = Flight(i, relays, now())
        flying.add(k)
    }

    /**
     * Handles a relay's answer: an acceptance marks the packet sent and returns the id of an own post;
     * a refusal fails the flight only once all its relays have refused it.
     */
    @Synchronized
    fun answer(relay: String, ok: Nostr.Ok): String? {
        val f = flights[ok.eventId] ?: return null
        // One acceptance from any relay is enough, whatever the other relays answered.
        if (ok.accepted) {
            flights.remove(ok.eventId)
            flying.remove(f.i.k)
            return told(f.i)
        }
        f.refused.add(relay)
        // A failed flight stays in the map, so a refusal arriving after expiry would fail it a
        // second time without this check.
        if (!f.over && f.refused.containsAll(f.relays)) fail(f)
        return null
    }

    /** Fails the flights left unanswered for [ANSWER_MS]. */
    @Synchronized fun expire() {
        val now = now()
        flights.values.filter { !it.over && now - it.at >= ANSWER_MS }.forEach { fail(it) }
    }

    private fun fail(f: Flight) {
        f.over = true
        flying.remove(f.i.k)
        // This runs before counting, so a packet that was already sent never uses up a try.
        if (sent.contains(f.i.k)) return // already sent: nothing to retry
        val t = (tries[f.i.k] ?: 0) + 1
        tries[f.i.k] = t
        // With TRIES = 3, the first and second failures requeue the packet and the third drops it.
        if (t < TRIES) put(if (f.i.mine) own else missing, f.i)
    }

    /** A packet received from a relay, counted only if it reaches us. */
    fun fromRelay(r: Nostr.Received): String? = if (r.reaches) fromRelay(r.packet) else null

    /** A packet seen on a relay: marks it sent and returns the id of an own post that got through. */
    @Synchronized
    fun fromRelay(p: Packet): String? {
        val k = MeshRouter.key(p)
        onRelays[k] = true
        val i = own.q[k] ?: candidates.q[k] ?: missing.q[k]
            ?: flights.values.firstOrNull { it.i.k == k && !it.over }?.i
        return if (i != null) told(i) else null
    }

    /** Takes up to [n] due candidates to check on the relays: own ones first, then the others round by
     *  round, newest first. */
    @Synchronized
    fun toCheck(n: Int): List<Packet> {
        val now = now()
        // A candidate whose due time was pushed out of due counts as due at once.
        val ready = candidates.q.values.filter { (due[it.k] ?: 0L) <= now }
        val theirs = ready.filterNot { it.mine }
        val byWho = LinkedHashMap<String, MutableList<Item>>()
        for (i in theirs) byWho.getOrPut(i.from) { ArrayList() }.add(i)
        // Example: A holds three ready items and B holds one. Round 0 yields the newest of A and
        // of B, and rounds 1 and 2 yield A's remaining two.
        val turns = byWho.values.map { it.sortedWith(byAge) }
        // One item per neighbour per round, so that a neighbour with many packets does not crowd out the rest.
        val rounds = ready.filter { it.mine }.sortedWith(byAge).asSequence() +
            (0 until (turns.maxOfOrNull { it.size } ?: 0)).asSequence()
                .flatMap { r -> turns.mapNotNull { it.getOrNull(r) }.sortedWith(byAge) }
        // Taken items leave the lane and due, and handed keeps them until checked reports on them.
        return rounds.take(n).toList().map { candidates.remove(it.k); due.remove(it.k); handed[it.k] = it; it.p }
    }

    /** Results of a check: packets seen on the relays are marked sent (returning the ids of own ones),
     *  the others are queued for republishing. */
    @Synchronized
    fun checked(batch: List<Packet>): List<String> = batch.mapNotNull { p ->
        val k = MeshRouter.key(p)
        // If the item fell out of handed, it comes back as not own, so it requeues to missing
        // rather than own.
        val i = handed.remove(k) ?: Item(p, k, false, "")
        if (k in onRelays) told(i)
        else { if (!sent.contains(k) && k !in flying) put(if (i.mine) own else missing, i); null }
    }

    @Synchronized
    fun sentList(): List<String> {
        // changed is cleared when the list is read, and markSent sets it again.
        changed = false
        return sent.toList()
    }

    /** Whether an own event with this id was sent. */
    @Synchronized
    fun isSent(id: String) = sent.toList().any { it.startsWith("$id:") }
    /** Whether that exact packet was sent. */
    @Synchronized
    fun isSent(p: Packet) = sent.contains(MeshRouter.key(p))

    @Synchronized
    fun queued(): Int = own.q.size + candidates.q.size + missing.q.size
    /** Bytes held by the lanes. */
    @Synchronized
    fun queuedBytes(): Long = own.bytes + candidates.bytes + missing.bytes

    // Only the first marking sets changed and clears the key from every lane.
    private fun markSent(k: String) = if (sent.add(k)) { changed = true; own.remove(k); candidates.remove(k); missing.remove(k); true } else false

    /** Marks the item sent; returns its id if it is a newly sent own post. */
    private fun told(i: Item): String? = if (markSent(i.k) && i.mine) i.p.id else null

    /** On the brim (entries or bytes) evicts [loser] until [i] fits; false if nothing may give way. */
    private fun put(q: Lane, i: Item): Boolean {
        // A key already queued is replaced in place without any eviction, because it already holds
        // a slot.
        if (i.k in q) { q.add(i); return true }
        val evicted = ArrayList<Item>()
        while (q.q.size >= q.max || q.bytes + i.size > q.maxBytes) {
            // Each pass evicts one entry, so the loop ends once the item fits. A null from loser
            // rejects the item and puts back what earlier passes evicted.
            val v = loser(q, i) ?: run { evicted.forEach(q::add); return false }
            q.remove(v.k); evicted.add(v)
        }
        q.add(i); return true
    }

    /**
     * The entry to evict for [i], or null if [i] should not enter. Own posts give way only to newer own
     * posts. Otherwise the oldest entry of the neighbour holding more than a quarter of the lane (counted
     * in entries when the lane is full, else in bytes) goes; failing that, the oldest entry of the others.
     * A packet from others never evicts an entry that is not older than itself.
     */
    private fun loser(q: Lane, i: Item): Item? {
        val strangers = q.q.values.filterNot { it.mine }
        if (strangers.isEmpty())
            // When the lane holds only own posts, an item from others never enters, and an own
            // item replaces only an older own one.
            return if (i.mine) q.q.values.minByOrNull { it.p.ts }?.takeIf { it.p.ts < i.p.ts } else null
        // A full lane weighs neighbours by entries, otherwise by bytes. In the candidate lane that
        // means more than 1250 entries, or more than 2 MiB of the 8 MiB bound.
        val whole = q.q.size >= q.max
        val weight = HashMap<String, Long>()
        strangers.forEach { weight[it.from] = (weight[it.from] ?: 0L) + if (whole) 1L else it.size }
        // The newcomer counts toward its own neighbour, so it can push that neighbour past the
        // quarter.
        if (!i.mine) weight[i.from] = (weight[i.from] ?: 0L) + if (whole) 1L else i.size
        val capacity = (if (whole) q.max.toLong() else q.maxBytes)
        weight.maxByOrNull { it.value }?.takeIf { it.value > capacity / 4 }?.let { worst ->
            // The heaviest neighbour's oldest; if the newcomer is theirs, only for a newer packet.
            strangers.filter { it.from == worst.key }.minByOrNull { it.p.ts }?.let { v ->
                return if (i.mine || worst.key != i.from || v.p.ts < i.p.ts) v else null
            }
        }
        return strangers.minByOrNull { it.p.ts }?.takeIf { i.mine || it.p.ts < i.p.ts }
    }

    // Newest first, with ties broken by key so that the order is stable.
    private val byAge = compareByDescending<Item> { it.p.ts }.thenBy { it.k }
}
