package it.blackout.mesh

import kotlin.math.max
import kotlin.math.min

// A "check on me" clock: a deadline the sender cancels by checking in before it, or one
// that comes due and raises a local alert.
object QuietClock {
    // marks a clock field
    const val TYPE: Byte = 0x04
    // the type byte and the eight-byte deadline after it
    const val SIZE = 9
    /**
     * A deadline is valid only from MIN_MS to MAX_MS after its timestamp, that is 5 minutes to 24
     * hours, and added() never goes past MAX_MS from now.
     */
    const val MIN_MS = 5 * 60_000L
    const val MAX_MS = 24 * 60 * 60_000L
    // more than this past its deadline, a clock is no longer due
    const val LATE_MS = 12 * 60 * 60_000L
    // the minutes offered when setting a clock, then the time one addition gives and the
    // reminder offsets
    val CHOICES = listOf(30, 60, 180, 480)
    const val ADD_MS = 30 * 60_000L
    const val REMIND_MS = 10 * 60_000L
    const val REMIND_FROM_MS = 20 * 60_000L
    // every clock line starts with this
    const val PREFIX = "⏳"
    const val STOP = "⏳ Clock stopped. No need to check on me"
    private const val LEAD = "⏳ Check on me if I don't check in within "

    // the deadline, only when the field has the whole shape: type byte and eight
    // big-endian bytes
    fun raw(field: ByteArray?): Long? {
        if (field == null || field.size != SIZE || field[0] != TYPE) return null
        var deadline = 0L
        // The mask stops signed bytes from sign-extending, so 0x80 adds 128 rather than setting
        // every higher bit.
        for (i in 1..8) deadline = (deadline shl 8) or (field[i].toLong() and 0xFF)
        return deadline
    }

    // the deadline, only when it is one this clock would set
    fun read(field: ByteArray?, ts: Long): Long? =
        raw(field)?.takeIf { valid(it, ts) }

    // sealed so the poster handles exactly these outcomes
    sealed class Due {
        // due now
        object Now : Due() {
            override fun toString() = "Now"
        }
        // due, but learned only after its deadline
        object Late : Due() {
            override fun toString() = "Late"
        }
        // nothing to post: no deadline, or too long past it
        object None : Due() {
            override fun toString() = "None"
        }
        // not yet due; names the deadline to wait for
        data class At(val at: Long) : Due()
    }

    // rounded to the nearest minute, in hours and minutes
    fun duration(ms: Long): String {
        // Adding 30 seconds rounds half up: 89,999 ms gives 1 minute and 90,000 ms gives 2. A
        // negative span shows as "0 minutes".
        val rounded = (maxOf(0L, ms) + 30_000) / 60_000
        val h = rounded / 60
        val m = rounded % 60
        fun unit(n: Long, u: String) = "$n $u" + if (n == 1L) "" else "s"
        return when {
            h == 0L -> unit(m, "minute")
            m == 0L -> unit(h, "hour")
            else -> unit(h, "hour") + " " + unit(m, "minute")
        }
    }

    // the line announcing a clock, with a valid place appended when given
    fun text(deadline: Long, ts: Long, spot: Spot? = null): String {
        // Zero is the stop marker, never a real deadline.
        if (deadline == 0L) return STOP
        val tail = spot?.takeIf(Spot::isValid)?.text?.let { " · 📍 $it" } ?: ""
        return LEAD + duration(deadline - ts) + tail
    }

    // words already in clock form are kept; anything else gets the standard line
    fun shown(said: String, deadline: Long, ts: Long): String =
        if (said.startsWith(PREFIX)) said else text(deadline, ts)

    // the place named in a clock line, if any
    fun spot(text: String): Spot? =
        if (text.startsWith(PREFIX)) Spot.last(text) else null

    // a check-in cancels a clock set before it
    fun cancels(text: String, ts: Long, clockTs: Long): Boolean =
        CheckIn.of(text) != null && ts > clockTs

    // what a message does to a clock
    sealed class Effect {
        // a clock notice with its deadline
        data class Clock(val deadline: Long) : Effect()
        // a check-in message
        object CheckIn : Effect() {
            override fun toString() = "CheckIn"
        }
    }

    fun effect(m: Message): Effect? {
        if (m.public) return null
        val clock = m.notice as? Notice.Clock
        return when {
            // A clock notice is taken before the silent check, so a silent message can still set
            // or stop a clock.
            clock != null -> Effect.Clock(clock.deadline)
            // silent messages never count as check-ins
            m.silent -> null
            CheckIn.of(m.text) != null -> Effect.CheckIn
            else -> null
        }
    }

    // a check-in counts only when checked, not from a web sender, from a member who has
    // not left, and listed by the ring through the opening epoch
    fun counts(
        sender: String, checked: Boolean?, opener: Keyring.Epoch?, ring: Keyring, left: Boolean
    ): Boolean =
        checked == true && !left && !sender.startsWith("web-") && opener != null &&
                ring.listsThrough(sender, opener)

    // extends a clock by ADD_MS, never past MAX_MS from now
    fun added(deadline: Long, now: Long): Long =
        min(max(deadline, now) + ADD_MS, now + MAX_MS)

    // a reminder REMIND_MS before the deadline, only for clocks set at least
    // REMIND_FROM_MS ahead
    fun remindAt(ts: Long, deadline: Long): Long? =
        deadline.takeIf { it != 0L && it - ts >= REMIND_FROM_MS }?.minus(REMIND_MS)

    // whether a clock is still running, due now, late, or past caring
    fun due(deadline: Long, learned: Long, now: Long, armed: Boolean = true): Due = when {
        // The order matters: disarmed or stopped clocks are never due, and running clocks are
        // checked before lateness.
        !armed || deadline == 0L -> Due.None
        now < deadline -> Due.At(deadline)
        now - deadline > LATE_MS -> Due.None
        learned > deadline -> Due.Late
        else -> Due.Now
    }

    // a field this clock would never set must not read as one
    fun valid(deadline: Long, ts: Long): Boolean {
        // A stop (zero) is accepted whatever the timestamp.
        if (deadline == 0L) return true
        val earliest = ts + MIN_MS
        val latest = ts + MAX_MS
        // the bounds must not have overflowed
        return earliest >= ts && latest >= ts && deadline in earliest..latest
    }

    /**
     * This is the inverse of raw: the type byte, then the deadline big-endian.
     */
    fun field(deadline: Long): ByteArray =
        ByteArray(1) { TYPE } + ByteArray(8) { (deadline ushr (8 * (7 - it))).toByte() }

    /**
     * The Long literal keeps the product in Long, so a large minutes count cannot overflow Int.
     */
    fun deadline(minutes: Int, now: Long): Long = now + minutes * 60_000L
}
