package it.blackout.mesh

/**
 * Blocked senders, per channel or everywhere. A board sender and the same name without
 * the board prefix count as the same person.
 */
object Blocks {
    private const val BOARD = "web-"
    const val EVERYONE = "everyone"

    /** The block key of one sender on one channel: "<channel>|<sender without board prefix>". */
    fun key(channel: String, sender: String) =
        "$channel|${sender.removePrefix(BOARD)}"

    /** Only verified messages from someone else can be blocked. */
    fun canBlock(m: Message, me: String) = m.verified && m.sender != me

    /** Whether the sender came in through the board. */
    fun viaBoard(sender: String) = sender.startsWith(BOARD)

    /** Does the set hide this sender, everywhere or on this channel? */
    fun hides(blocked: Set<String>, channel: String?, sender: String): Boolean {
        // Entries with or without the board prefix both match, whether they apply everywhere or to
        // this channel.
        val plain = sender.removePrefix(BOARD)
        val board = "$BOARD$plain"
        return plain in blocked || board in blocked ||
            channel != null && ("$channel|$plain" in blocked || "$channel|$board" in blocked)
    }
}
