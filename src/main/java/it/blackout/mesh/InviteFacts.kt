package it.blackout.mesh

/**
 * What an invite's admin pins say, in words for the user.
 */
object InviteFacts {
    /** @param pins the group's admin pins; the number of admins is what is shown. */
    fun admins(pins: String): String = when (val n = Invite.adminCount(pins)) {
        // The count comes from adminCount, so pins shorter than one full 32-character pin read as
        // no admins.
        0 -> "This link names no admins. Anyone who has the code could pose as the group."
        // One admin gets its own branch for the singular wording.
        1 -> "This link names 1 admin. Only they can let you in."
        else -> "This link names $n admins. Only they can let you in."
    }

    fun text(code: String, pins: String): String = "Code: $code\n${admins(pins)}"

    /** The same count, worded for the link you just sent. */
    fun sent(pins: String): String = when (val n = Invite.adminCount(pins)) {
        0 -> "This invite names no admins."
        1 -> "This invite names 1 admin. Your friend's phone shows the same number before joining."
        else -> "This invite names $n admins. Your friend's phone shows the same number before joining."
    }
}
