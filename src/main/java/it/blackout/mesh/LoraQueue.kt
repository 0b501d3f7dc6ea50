package it.blackout.mesh

/** Packets waiting for the radio: deduplicated, capped at MAX_QUEUE, released
 * at most one per INTERVAL_MS, our own first. */
class LoraQueue(
    private val now: () -> Long = { System.currentTimeMillis() },
    private val maxBytes: Int = Meshtastic.PAYLOAD_MAX) {

    companion object {
        const val MAX_QUEUE = 20
        const val MAX_AGE_MS = 30L * 60 * 1000
        const val INTERVAL_MS = 20_000L
    }

    private val relayQueue = ArrayDeque<Packet>()       // relayed
    private val own = ArrayDeque<Packet>()              // ours, sent first
    private val sent = LinkedHashSet<String>()
    private var last = 0L

    /** @param mine the packet is ours (sent first); false = relayed from the
     *  mesh. */
    @Synchronized
    fun offer(p: Packet, mine: Boolean = false) {
        if (p.ts < now() - MAX_AGE_MS) return
        if (p.encode().size > maxBytes) return    // a whole packet or none
        val k = MeshRouter.key(p)
        if (!sent.add(k)) return                  // one copy per message
        if (sent.size > 1000) sent.remove(sent.first())
        if (relayQueue.size + own.size >= MAX_QUEUE) {
            // Relayed packets are dropped first; our own only make room for our own.
            val victim = when {
                relayQueue.isNotEmpty() -> relayQueue
                // A refused packet is not marked sent, so a later offer may still queue it.
                else -> if (mine) own else { sent.remove(k); return }
            }
            victim.removeFirst()
        }
        (if (mine) own else relayQueue).addLast(p)
    }

    @Synchronized
    fun next(): Packet? {
        if (relayQueue.isEmpty() && own.isEmpty()) return null
        if (now() - last < INTERVAL_MS) return null
        last = now()
        // Ours first.
        return if (own.isNotEmpty()) own.removeFirst() else relayQueue.removeFirst()
    }
}
