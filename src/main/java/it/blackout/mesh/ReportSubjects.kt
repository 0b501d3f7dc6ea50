package it.blackout.mesh

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * Nostr subjects seen for relayed mesh packets, kept per packet key and handed
 * out only once their signature verifies.
 */
class ReportSubjects(private val max: Int = MAX) {
    private class Seen(val relay: String, val subject: Nostr.Subject) {
        // Once verified, a candidate is not verified again.
        var checked = false
    }

    /** Per packet, candidates from distinct relays with distinct events. */
    private val byPacket = object : LinkedHashMap<String, ArrayList<Seen>>() {
        // Insertion order: past max keys the oldest packet goes, and gone keeps ids in step.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, ArrayList<Seen>>?): Boolean {
            if (size <= max) return false
            e?.let { gone(it.key) }
            return true
        }
    }
    /** How many tracked packet keys each packet id has. */
    private val ids = HashMap<String, Int>()
    /** Records [r]'s subject, if any, as a candidate for its packet. */
    @Synchronized
    fun note(relay: String, r: Nostr.Received) {
        val s = r.subject ?: return
        val candidates = byPacket.getOrPut(MeshRouter.key(r.packet)) {
            ArrayList<Seen>().also {
                // Counted only when a packet key is first created, matching the single decrement
                // gone makes per removed key.
                ids[r.packet.id] = (ids[r.packet.id] ?: 0) + 1
            }
        }
        // Once full, a packet takes no new candidates until of drops failed ones.
        if (candidates.size >= PER_PACKET) return
        // One candidate per relay; an identical event arriving from another relay adds nothing.
        if (candidates.any { it.relay == relay ||
                it.subject.let { c ->
                    c.eventId == s.eventId && c.pubkey == s.pubkey && c.sig == s.sig }
            }) return
        candidates += Seen(relay, s)
    }
    @Synchronized
    fun knows(packetId: String): Boolean = packetId in ids
    @Synchronized
    fun of(packetKey: String): Nostr.Subject? {
        val candidates = byPacket[packetKey] ?: return null
        while (candidates.isNotEmpty()) {
            val c = candidates[0]
            // Signatures are checked lazily, at most once per candidate.
            if (c.checked || Nostr.signed(c.subject)) {
                c.checked = true
                return c.subject
            }
            candidates.removeAt(0)  // unsigned or forged: drop it and try the next
        }
        // This removal bypasses removeEldestEntry, so gone is called by hand.
        byPacket.remove(packetKey)
        gone(packetKey)
        return null
    }
    private fun gone(packetKey: String) {
        // The packet id is the part before the first ':'.
        val id = packetKey.substringBefore(':')
        // A missing id defaults to 1, so it is simply removed and never goes negative.
        val n = ids[id] ?: 1
        if (n > 1) ids[id] = n - 1 else ids.remove(id)
    }
    @Synchronized
    fun size(): Int = byPacket.size
    companion object {
        const val MAX = 2000
        /** Most candidates kept per packet. */
        const val PER_PACKET = 8
    }
}
