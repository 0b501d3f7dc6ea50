package it.blackout.mesh

/**
 * The disappearing-message timer as this phone applies it: messages go a set time after they
 * arrive. Pure, so the rule can be tested on its own.
 */
object Disappear {
    /** How long a changed timer must stand before it deletes anything, so a value that flips
     *  while the group's keys converge removes nothing early. */
    const val SETTLE_MS: Long = GroupTimer.FLOOR * 1000L

    /**
     * A group's timer as last observed here: its [seconds] (null while not known) and
     * [settledAt], the moment from which that value may delete messages.
     */
    data class Watch(var seconds: Int? = null, var settledAt: Long = 0L) {
        /** One line, kept in the preferences as "timer.<group>". */
        val saved: String get() = "${seconds ?: "-"} $settledAt"

        /** Folds in the group's timer; an unknown one changes nothing. True on a change. */
        fun observe(secs: Int?, now: Long): Boolean {
            if (secs == null || secs == seconds) return false
            seconds = secs
            settledAt = now + SETTLE_MS
            return true
        }

        /** How long messages are kept, in ms, once a timer is set and settled; else null. */
        fun deletes(now: Long): Long? {
            val s = seconds ?: return null
            return if (s > 0 && now >= settledAt) s * 1000L else null
        }

        companion object {
            /** Reads [saved]; null when it is malformed. */
            fun parse(s: String): Watch? {
                val parts = s.split(" ")
                if (parts.size != 2) return null
                val at = parts[1].toLongOrNull() ?: return null
                if (parts[0] == "-") return Watch(null, at)
                return Watch(parts[0].toIntOrNull() ?: return null, at)
            }
        }
    }

    /** When the first of these arrivals is due, [ms] after it arrived; null when none is.
     *  Arrivals below 1 (own unsent messages) are never due. */
    fun next(ats: List<Long>, ms: Long): Long? = ats.filter { it >= 1 }.minOrNull()?.let { it + ms }

    /** The ids whose arrival is at least [ms] before [now]. */
    fun due(ats: Map<String, Long>, ms: Long, now: Long): List<String> =
        ats.filterValues { it >= 1 && now - it >= ms }.keys.toList()

    /** Whether a due message's packet stays carried: it does while it still opens for others,
     *  and only this phone's copy goes. */
    fun carries(stillOpens: Boolean): Boolean = stillOpens
}
