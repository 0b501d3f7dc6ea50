/*
 * Defines the leave note's two-byte marker field, judges whether a received note counts, and picks
 * what to do about it given the local role.
 */
package it.blackout.mesh

// The note a departing member hands out.
object LeaveNote {
    const val TYPE: Byte = 5
    const val FORM: Byte = 1
    const val SIZE = 2

    const val TEXT = "👋 I left the group"
    /**
     * Seven days in milliseconds.
     */
    const val KEEP_MS = 7 * 24 * 3_600_000L
    const val WAIT_SECONDS = 15
    const val MAX_DELAY_MS = 3_000

    enum class Verdict { VALID, NOT_YET, NO }
    enum class Act { REMOVE_NOW, RETRY_HOURLY, NOTHING }

    val field: ByteArray get() = byteArrayOf(TYPE, FORM)

    fun read(field: ByteArray?): Boolean =
        field != null && field.size == SIZE && field[0] == TYPE && field[1] == FORM

    fun verdict(sender: String, me: String, checked: Boolean?, opener: Keyring.Epoch?, ring: Keyring): Verdict {
        val s = sender.removePrefix("web-")
        // Any of these rules the note out before a pending check (checked == null) is considered.
        if (checked == false || s == me || opener == null || !ring.listsThrough(s, opener)) return Verdict.NO
        return if (checked == null) Verdict.NOT_YET else Verdict.VALID
    }

    fun act(admin: Boolean, inCurrent: Boolean, removalHeld: Boolean, keysComplete: Boolean): Act = when {
        // Only an admin acts, only on a current member whose removal isn't already held.
        !admin || !inCurrent || removalHeld -> Act.NOTHING
        keysComplete -> Act.REMOVE_NOW
        else -> Act.RETRY_HOURLY
    }
}
