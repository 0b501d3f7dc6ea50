package it.blackout.mesh

/**
 * Caps for LAN links, and the address checks used when applying them.
 */
object LinkLimits {
    const val DIALS = 8
    const val FOUND = 256
    const val WAITING = 16
    const val WAITING_PER_ADDRESS = 4
    const val PER_ADDRESS = 8
    const val ROTATE_MS = 30_000L

    /** There is free capacity; nothing has to give way. */
    const val ROOM = -1

    /** At capacity and no held link should give way. */
    const val FULL = -2

    /**
     * Which already-held link should give way to a new candidate from [address],
     * or [ROOM] if there's free capacity, or [FULL] if none should.
     *  - If [address] already holds [perAddress] links, its first held link gives way.
     *  - At [max] links, the first link of the largest address group gives way if that
     *    group holds more than one link; otherwise [FULL].
     */
    fun giveWay(held: List<String>, address: String, max: Int, perAddress: Int): Int {
        val same = held.count { it == address }
        if (same >= perAddress) return held.indexOf(address)
        if (held.size < max) return ROOM
        val counts = held.groupingBy { it }.eachCount()
        // Counts keep first-seen order and maxByOrNull keeps the first maximum, so a tie goes to
        // the address earliest in held. Example: held [a, b, b, c] at max 4 gives index 1. It is
        // null only when held is empty at capacity, i.e. max <= 0.
        val ties = counts.maxByOrNull { it.value } ?: return FULL
        return if (ties.value > 1) held.indexOf(ties.key) else FULL
    }

    /**
     * True for private and link-local peers (10/8, 172.16/12, 192.168/16, 169.254/16,
     * fc00::/7, fe80::/10), and for peers sharing the first 3 (IPv4) or 8 (IPv6) bytes
     * of [mine]. Loopback and unspecified addresses are false. IPv4-mapped IPv6 is
     * treated as v4.
     */
    fun local(
        address: ByteArray,
        mine: ByteArray? = null
    ): Boolean {
        val addr = unmapped(address)
        val peer = mine?.let { unmapped(it) }
        return when (addr.size) {
            4 -> when {
                addr[0].toInt() == 127 -> false
                addr[0].toInt() == 10 -> true
                byteAt(addr, 0) == 172 && byteAt(addr, 1) in 16..31 -> true
                byteAt(addr, 0) == 192 && byteAt(addr, 1) == 168 -> true
                byteAt(addr, 0) == 169 && byteAt(addr, 1) == 254 -> true
                // A zero first byte is kept out of the shared-prefix match, so 0.x.x.x is never
                // local.
                byteAt(addr, 0) != 0 && sameBytes(peer, addr, 3) -> true
                else -> false
            }

            16 -> {
                // All zeros with a last byte of 0 or 1 is :: or ::1.
                if (addr.take(15).all { it.toInt() == 0 } && byteAt(addr, 15) <= 1) false
                else when {
                    byteAt(addr, 0) == 0xfe && (byteAt(addr, 1) and 0xc0) == 0x80 -> true
                    (byteAt(addr, 0) and 0xfe) == 0xfc -> true
                    // sameBytes needs equal lengths, so an IPv4 mine never matches an IPv6 peer;
                    // unmapping both first lets a mapped mine match a v4 peer.
                    sameBytes(peer, addr, 8) -> true
                    else -> false
                }
            }

            else -> false
        }
    }

    /**
     * Masks the sign so byte 0xC0 reads as 192, not -64.
     */
    private fun byteAt(
        bytes: ByteArray,
        index: Int
    ): Int = bytes[index].toInt() and 0xFF

    private fun sameBytes(
        a: ByteArray?,
        b: ByteArray,
        count: Int
    ): Boolean {
        if (a == null || a.size != b.size) return false
        for (k in 0 until count) if (a[k] != b[k]) return false
        return true
    }

    private fun unmapped(a: ByteArray): ByteArray {
        if (a.size != 16) return a
        for (k in 0 until 10) {
            if (a[k].toInt() != 0) return a
        }
        if (a[10] != 0xFF.toByte() || a[11] != 0xFF.toByte()) return a
        return a.copyOfRange(12, 16)
    }
}
