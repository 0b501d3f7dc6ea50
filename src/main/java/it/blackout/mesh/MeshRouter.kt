package it.blackout.mesh

import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Flooding router with deduplication. It keeps what it relays for a retention period and up to a
 * ceiling, so that a peer that connects later still gets it; everything expires by itself anyway.
 *
 * Above the ceiling an identity that holds many stored messages sacrifices its own first: the others stay.
 *
 * For the peers that announce their receiving capacity we keep a per-link window: what we hand them
 * never exceeds that budget, and when it runs out we hold on and pick up where we left off when
 * [room] reports freed space. The stored set is idempotent, so a reconnection doesn't duplicate
 * anything. Peers that don't announce are not backpressured.
 */
class MeshRouter(
    /** Sends a packet to a given neighbor (handset to handset). */
    private val send: (peer: String, packet: Packet) -> Unit,
    /** Hands every new message up to the application. */
    private val deliver: (Packet) -> Unit,
    /** Clock injectable for testing retention. */
    private val now: () -> Long = { System.currentTimeMillis() },
    /** How long stored messages are kept (7 days by default). */
    private val retentionMs: Long = 7 * 24 * 60 * 60 * 1000L,
    /** Maximum number of messages kept at once. */
    private val maxStored: Int = 500,
    /** Packets whose cipher is shorter than this don't enter. */
    private val minCipher: Int = 0,
    /**
     * Per-identity budget of accepted packets per minute (0 = off). Beyond it, packets from that
     * identity are dropped. Identities in [unlimited] are exempt.
     */
    private val maxPerMinute: Int = 0,
    /** Senders that are never paced. */
    private val unlimited: (from: String) -> Boolean = { false },
    /** Called when a stored message is replaced by a copy carrying a higher TTL. */
    private val raised: (Packet) -> Unit = {},
) {
    // Current peers and, for each message, who gave it to us: we offer it to everyone else.
    private val peers = mutableSetOf<String>()

    /** Keys seen in the current epoch and in the previous one. */
    private var seen = hashSetOf<String>()
    private var seenBefore = hashSetOf<String>()

    private val stored = linkedMapOf<String, Packet>()
    private val cameFrom = mutableMapOf<String, String>()

    /** Messages whose TTL was raised by a peer other than the one that gave them to us. */
    private val raisedByOther = mutableSetOf<String>()

    /** Number of stored messages charged to each identity. Who holds many sacrifices its own. */
    private val held = hashMapOf<String, Int>()

    /** The identity each stored message is charged to. */
    private val chargedTo = mutableMapOf<String, String>()

    private var paceSwept = now()

    /** Per-link window: what the peer declared it can receive and what is still free of it. */
    private class Window(val maxBytes: Int, val maxPackets: Int) {
        var bytes: Int = maxBytes
        var packets: Int = maxPackets

        /**
         * Arrival number up to which this link has been handed the stored messages. It goes back to 0
         * on reconnection: the stored set is idempotent and the receiver dedups by key.
         */
        var at: Long = 0L
    }

    private val windows = mutableMapOf<String, Window>()

    /** Arrival order in the store (per key). */
    private var arrivals = 0L
    private val arrival = mutableMapOf<String, Long>()

    @Synchronized
    fun peerCount(): Int = peers.size

    /**
     * Rehydrates the router with persisted messages: all of them are marked seen, the newest
     * [maxStored] are kept (charged to whoever gave them, or to [RESTORED]) and offered to the peers.
     */
    @Synchronized
    fun restore(all: List<Packet>, seenKeys: Collection<String> = emptyList(), from: (String) -> String = { "" }) {
        seen.addAll(seenKeys)
        val t = now()
        // Sorting by timestamp makes takeLast keep the newest ones.
        val fresh = all.filterNot { inFuture(it.ts, t) || key(it) in stored }.sortedBy { it.ts }
        // All fresh keys are marked seen, including those beyond the ceiling, so peers cannot push
        // them back in.
        fresh.forEach { seen.add(key(it)) }
        // If they exceed the ceiling, only the newest ones up to the ceiling come back.
        val restored = fresh.takeLast(maxStored).map(::clamp)
        restored.forEach { p ->
            val origin = from(key(p))
            keep(p, origin, payer = if (origin.isEmpty()) RESTORED else sender(origin))
        }
        // A second pass runs after every keep, because pruning may have dropped some of the
        // restored messages.
        restored.forEach { p ->
            if (key(p) in stored) peers.forEach { if (cameFrom[key(p)] != it) forward(it, p) }
        }
    }

    /** Publishes a message of our own: it is stored and offered to every peer. */
    @Synchronized
    fun publish(p: Packet, from: String = "") {
        seen.add(key(p))
        keep(p, from)
        peers.forEach { forward(it, p) }
    }

    /** The peer a stored message came from: empty if it was ours, null if it isn't stored. */
    @Synchronized
    fun source(p: Packet): String? = key(p).let { if (it in stored) cameFrom[it] ?: "" else null }

    /** Forget a peer whose link went down. */
    @Synchronized
    fun peerDown(peer: String) {
        peers.remove(peer)
        senders.remove(peer)
        windows.remove(peer)
    }

    /**
     * A peer connected: hand it what we hold. `sender` is the identity behind its address, who pays
     * for what it pushes; by default the address itself.
     *
     * `roomBytes`/`roomPackets`: room it announces to receive (0 = it doesn't announce: not
     * backpressured). Per link, never per identity.
     */
    @Synchronized
    fun peerUp(peer: String, sender: String? = null, roomBytes: Int = 0, roomPackets: Int = 0) {
        peers.add(peer)
        // Expired messages are pruned before anything is offered to the new peer.
        prune()
        if (sender != null) senders[peer] = sender
        // A window needs both figures positive. Otherwise any window already held for this address
        // stays in place.
        if (roomBytes > 0 && roomPackets > 0) windows[peer] = Window(roomBytes, roomPackets)
        val w = windows[peer]
        if (w != null) {
            w.at = 0L // a reconnection doesn't inherit the cursor
            hand(peer, w)
        } else {
            stored.values.forEach { p ->
                // Don't send back to whoever gave it to us, unless someone else raised it since.
                if (cameFrom[key(p)] == peer && key(p) !in raisedByOther) return@forEach
                forward(peer, p)
            }
        }
    }

    /** The peer reports freed receiving room: hand it what is still pending, within the window. */
    @Synchronized
    fun room(peer: String, bytes: Int, packets: Int) {
        val w = windows[peer] ?: return
        // Freed room never lifts the counters above what the peer declared.
        w.bytes = (w.bytes + bytes).coerceAtMost(w.maxBytes)
        w.packets = (w.packets + packets).coerceAtMost(w.maxPackets)
        hand(peer, w)
    }

    /**
     * A message has arrived from `from`. Relays it if we don't already have it (flooding with
     * deduplication). It returns true if it was new for us, therefore deliverable.
     */
    @Synchronized
    fun receive(from: String, packet: Packet): Boolean {
        val t = now()
        // The boundary matches prune: a timestamp exactly at the retention limit is still
        // accepted.
        if (packet.ts < t - retentionMs) return false // expired
        if (inFuture(packet.ts, t)) return false // dated too far ahead
        if (packet.cipher.size < minCipher) return false // below the floor
        val k = key(packet)
        // Both epochs are checked, so a key is still recognized for one rotation after its epoch
        // ends.
        if (k !in seen && k !in seenBefore) {
            if (!paced(from, t)) return false
            // Start a new epoch of seen keys when the old one is too old or too large.
            if (t - rotatedAt > retentionMs || seen.size > MAX_SEEN) {
                seenBefore = seen
                seen = hashSetOf()
                rotatedAt = t
            }
            seen.add(k)
            val r = clamp(packet)
            keep(r, from)
            deliver(r)
            peers.filter { it != from }.forEach { forward(it, r) }
            return true
        }
        // Duplicate: if we still store it and the copy carries a higher (clamped) TTL, the stored
        // copy takes it and the raise is propagated. It counts against the sender's budget.
        val cur = stored[k] ?: return false
        val r = clamp(packet)
        // TTL is compared before pacing, so duplicates that raise nothing are not charged to the
        // sender.
        if (r.ttl > cur.ttl && paced(from, t)) {
            stored[k] = r
            raised(r)
            // Remembering who raised it lets the message go back to the peer that first gave it to
            // us.
            if (cameFrom[k] != from) raisedByOther += k
            peers.filter { it != from }.forEach { forward(it, r, raisedFrom = k) }
        }
        return false
    }

    /** Counts a packet against its sender's per-minute budget: false once the budget is exhausted. */
    private fun paced(from: String, t: Long): Boolean {
        if (maxPerMinute <= 0 || unlimited(from)) return true
        // Idle buckets are swept at most once per window, which bounds the map.
        if (t - paceSwept >= WINDOW) {
            pace.values.removeAll { t - it[0] >= WINDOW }
            paceSwept = t
        }
        val who = sender(from) // pays whoever carries it, over wherever it connects
        val w = pace.getOrPut(who) { longArrayOf(t, 0L) }
        // The window is fixed, not sliding. With maxPerMinute 10, the 11th packet within the
        // minute is refused, and the count keeps growing.
        if (t - w[0] >= WINDOW) {
            w[0] = t
            w[1] = 0L
        }
        w[1]++
        return w[1] <= maxPerMinute
    }

    /** Identity announced for each peer address. */
    private val senders = hashMapOf<String, String>()
    private fun sender(from: String): String = senders[from] ?: from

    /**
     * Offers a message to a peer. On a windowed link messages go through [hand], except a raised
     * TTL for a message the link has already been handed: that is sent directly and charged to
     * the window.
     */
    private fun forward(peer: String, p: Packet, raisedFrom: String? = null) {
        val w = windows[peer]
        // A raise for a message this link has not been handed yet (arrival after the cursor), or
        // any plain offer, goes through hand in arrival order. Only a raise for something already
        // handed is sent directly, since the cursor has moved past it.
        if (w != null && (raisedFrom == null || (arrival[raisedFrom] ?: 0L) > w.at)) {
            hand(peer, w)
            return
        }
        // Each hop spends one TTL; for example, ttl 3 is sent as 2. A packet at ttl 1 or lower
        // goes no further.
        val em = if (p.ttl > 1) p.withTtl(p.ttl - 1) else return
        if (w != null) {
            // A direct raise is charged without checking room. The counters may go below zero, and
            // hand then waits until room() restores them.
            w.bytes -= size(p)
            w.packets -= 1
        }
        send(peer, em)
    }

    // Charged size is the cipher plus a fixed 18, so a 100-byte cipher costs 118.
    private fun size(p: Packet) = p.cipher.size + 18

    /**
     * Sends the link, in arrival order, the stored messages it hasn't been handed yet, while the
     * window allows; a full window always lets one message through, whatever its size.
     */
    private fun hand(peer: String, w: Window) {
        if (w.at >= arrivals) return // nothing arrived since the last look
        stored.forEach { (k, p) ->
            val n = arrival[k] ?: return@forEach
            if (n <= w.at) return@forEach
            // Messages out of hops, or received from this peer and not raised by another, are skipped.
            if (p.ttl <= 1 || (cameFrom[k] == peer && k !in raisedByOther)) {
                // Skipped messages still advance the cursor, so they are not examined again.
                w.at = n
                return@forEach
            }
            // When the window is at its declared maximum, one message passes even if it is larger
            // than maxBytes. Otherwise a single oversized message would block the link for good.
            val full = w.bytes >= w.maxBytes && w.packets >= w.maxPackets
            // Returning leaves the cursor on this message, so room() resumes exactly here once
            // space is freed.
            if (!full && !(w.packets >= 1 && w.bytes >= size(p))) return // wait for more room
            w.bytes -= size(p)
            w.packets -= 1
            w.at = n
            send(peer, p.withTtl(p.ttl - 1))
        }
    }

    /** Per-identity pacing bucket: start of the current minute and packets counted in it. */
    private val pace = mutableMapOf<String, LongArray>()
    private var rotatedAt = now()

    /** Stores a new message and charges it to whoever pays for it, then prunes. */
    private fun keep(p: Packet, from: String, payer: String = sender(from)) {
        val k = key(p)
        // put returns null only for a new key. A replacement keeps its arrival number, origin,
        // charge and position in the linked map.
        if (stored.put(k, p) == null) {
            arrivals++
            arrival[k] = arrivals
            if (from.isNotEmpty()) cameFrom[k] = from
            if (payer.isNotEmpty()) {
                chargedTo[k] = payer
                held[payer] = (held[payer] ?: 0) + 1
            }
        }
        // Pruning runs after insertion, so the message just kept may itself be evicted.
        prune()
    }

    /**
     * Drops the stored messages (and their charges) for which `which` is true. Returns how many
     * were dropped.
     */
    @Synchronized
    fun forgetWhere(which: (Packet) -> Boolean): Int {
        // The keys are copied first, so the map is not modified while it is being iterated.
        val dead = stored.filterValues(which).keys.toList()
        dead.forEach(::drop)
        return dead.size
    }

    /** How many messages we currently hold. */
    @Synchronized
    fun kept(): Int = stored.size

    // Only the store's bookkeeping is cleared. The key stays in seen, so the message is not
    // accepted again until the epochs rotate it out.
    private fun drop(k: String) {
        stored.remove(k)
        raisedByOther -= k
        arrival -= k
        cameFrom -= k
        // The count is removed at zero, so maxByOrNull only ranks identities that still hold
        // something.
        chargedTo.remove(k)?.let { payer ->
            held[payer]?.let { n -> if (n > 1) held[payer] = n - 1 else held -= payer }
        }
    }

    private fun prune() {
        val limit = now() - retentionMs
        stored.filterValues { it.ts < limit }.keys.toList().forEach(::drop)
        while (stored.size > maxStored) {
            // Out goes the oldest message of the identity holding the most (more than a quarter of
            // the ceiling); otherwise the oldest charged one if charges fill more than half; else the oldest.
            val whom = held.maxByOrNull { it.value }?.takeIf { it.value > maxStored / 4 }?.key
            when {
                whom != null -> stored.keys.first { chargedTo[it] == whom }
                chargedTo.size > maxStored / 2 -> stored.keys.first { it in chargedTo }
                else -> stored.keys.first()
            }.let(::drop)
        }
    }

    companion object {
        /** Highest TTL we accept: higher ones are clamped. */
        const val MAX_TTL = 16

        /** Seen keys in one epoch before starting a new one. */
        private const val MAX_SEEN = 50_000

        const val LINK_PER_MINUTE = 3_000

        /** Pacing window. */
        private const val WINDOW = 60_000L

        const val MIN_SEALED = 98

        /** How far ahead of our clock a timestamp may be. */
        const val MAX_FUTURE_MS = 10 * 60_000L

        fun clamp(p: Packet): Packet = if (p.ttl > MAX_TTL) p.withTtl(MAX_TTL) else p

        /** A message dated in the future doesn't enter the store nor the seen set. */
        fun inFuture(ts: Long, now: Long) = ts > now + MAX_FUTURE_MS

        /** Payer of restored messages whose origin is unknown. */
        const val RESTORED = "restored"

        /** Dedup key: the id plus the first 8 bytes of SHA-256 over timestamp and cipher. */
        fun key(p: Packet): String {
            val h = MessageDigest.getInstance("SHA-256").run {
                // Hashing the timestamp as well means the same id and cipher at a different time
                // get a different key. The 8 bytes become 16 hex characters.
                update(ByteBuffer.allocate(8).putLong(p.ts).array())
                digest(p.cipher)
            }
            return "${p.id}:${h.take(8).joinToString("") { "%02x".format(it) }}"
        }
    }
}
