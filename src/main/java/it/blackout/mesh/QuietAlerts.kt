package it.blackout.mesh

import java.security.MessageDigest

/** Stable alert ids built from a truncated SHA-256 of the group and member. */
object QuietAlerts {
    const val PREFIX = "quiet."

    fun id(group: String, member: String) =
        PREFIX + hash("m|$group|$member")

    fun remindId(group: String): String = PREFIX + "r." + hash("r|$group")

    /**
     * The m and r prefixes keep member and reminder hashes from sharing an input; only 8 digest
     * bytes are kept.
     */
    private fun hash(s: String): String =
        Hex.encode(
            MessageDigest.getInstance("SHA-256")
                .digest("darkproof-quiet|$s".toByteArray())
                .copyOf(8))
}
