package it.blackout.mesh

/**
 * Nearby peers carry an endpoint id as their address.
 *
 * The prefix makes the namespace visible in the value itself, so a nearby peer id can
 * be told apart from other peer ids by looking at it.
 */
object NearbyPeers {
    /**
     * owns, peer and endpoint all rely on this one prefix, so peer and endpoint round-trip.
     */
    const val PREFIX = "nearby:"

    /** True if this address names a nearby endpoint. */
    fun owns(peer: String) = peer.startsWith(PREFIX)

    /** The peer id a connection with this endpoint carries. */
    fun peer(endpoint: String) = PREFIX + endpoint

    /** The endpoint a nearby peer id names. Only meaningful when [owns] is true. */
    fun endpoint(peer: String) = peer.removePrefix(PREFIX)
}
