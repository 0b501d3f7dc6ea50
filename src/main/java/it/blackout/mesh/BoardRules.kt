package it.blackout.mesh

import java.net.Inet4Address
import java.net.InetAddress

/** Which peers may reach the board. */
object BoardRules {
    /** Interface name prefixes of mobile data, tunnels and similar links that are not local. */
    private val FAR_IFACES = listOf("rmnet", "ccmni", "dummy", "tun", "ppp", "wwan", "ipsec")

    /** Only a peer with a site-local or link-local IPv4 address may enter. */
    fun mayEnter(peer: InetAddress?) = peer is Inet4Address && (peer.isSiteLocalAddress || peer.isLinkLocalAddress)

    /**
     * True when the peer may enter, is not one of this device's own addresses, the interface is
     * not a far one, and the peer shares the first [prefix] bits with the local IPv4 address.
     */
    fun nearby(peer: InetAddress?, local: InetAddress?, prefix: Int, iface: String?, own: Collection<InetAddress>): Boolean {
        if (!mayEnter(peer) || peer == null || peer in own) return false
        if (local !is Inet4Address || iface == null) return false
        if (FAR_IFACES.any { iface.startsWith(it) }) return false
        // With prefix 0 the check below would pass every peer, so only 1 to 30 are compared.
        if (prefix !in 1..30) return false
        val a = peer.address; val b = local.address
        // Bit i is read from byte i / 8, highest bit first: prefix 20 compares bytes 0 and 1 whole
        // and the top four bits of byte 2.
        return (0 until prefix).all { i ->
            val bi = i / 8; val mask = 1 shl (7 - i % 8)
            (a[bi].toInt() and mask) == (b[bi].toInt() and mask)
        }
    }
}
