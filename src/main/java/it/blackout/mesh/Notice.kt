package it.blackout.mesh

/**
 * What a payload field tells the receiver to do.
 */
sealed class Notice {
    data class Timer(val seconds: Int) : Notice()
    object Leave : Notice() {
        override fun toString() = "Leave"
    }
    data class Clock(val deadline: Long) : Notice()

    /** Every notice but a [Clock] is silent. */
    val isSilent get() = this !is Clock

    /** Only a [Timer] stays off the radio. */
    val staysOffRadio get() = this is Timer

    companion object {
        /**
         * The directive this payload carries, or null when it carries none.
         */
        fun read(field: ByteArray?, ts: Long? = null): Notice? {
            // A field that parses as a timer is never read as Leave or Clock.
            GroupTimer.read(field)?.let { return Timer(it) }
            if (LeaveNote.read(field)) return Leave
            // Without a timestamp, no Clock is ever produced.
            return ts?.let { QuietClock.read(field, it)?.let(::Clock) }
        }
    }
}
