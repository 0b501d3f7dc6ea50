package it.blackout.mesh

/** The words the summary is made of, and the bits of arithmetic behind them. */
object SecurityWords {

    /** Why the user is outside a group: removed, or not let in yet. */
    fun outside(removed: Boolean): String =
        if (removed) "You were removed" else "Waiting to be let in"

    /** @param unchecked the names of the members nobody has checked yet. */
    fun people(total: Int, unchecked: List<String>): String {
        // With total 0, unchecked is not looked at.
        if (total == 0) return "Nobody else yet"
        val done = total - unchecked.size
        val head = "$done of $total"
        if (unchecked.isEmpty()) return head
        // Blank names are skipped but still counted among the others; e.g. total 5, unchecked [x,
        // "", y] gives "3 of 5. x, y and 1 more are not."
        val names = unchecked.filter { it.isNotBlank() }.take(2)
        val others = unchecked.size - names.size
        val who = when {
            // When every name is blank, only the count is shown, e.g. "2 are not."
            names.isEmpty() -> "$others"
            others > 0 -> names.joinToString(", ") + " and $others more"
            else -> names.joinToString(" and ")
        }
        return "$head. $who ${if (unchecked.size == 1) "is" else "are"} not."
    }

    /** When the key was last changed, in words. */
    fun keyAge(since: Long, now: Long): String {
        // A since after now counts as today; the division truncates, so 47 hours is "yesterday".
        val days = ((now - since).coerceAtLeast(0) / DAY_MS).toInt()
        return when (days) {
            0 -> "Last changed today"
            1 -> "Last changed yesterday"
            else -> "Last changed $days days ago"
        }
    }

    /** One day, in milliseconds. */
    const val DAY_MS = 24L * 60 * 60 * 1000

    /** When messages disappear, in words for a person. */
    fun disappear(highRisk: Boolean, device: String): String =
        if (highRisk) "After 1 to 2 weeks. On this $device, 1 day after they arrive."
        else "After 1 to 2 weeks"

    /** The promise under a group's messages, in words for a person; [timer]
     * is passed on to [GroupTimer.chatLine]. */
    fun chatNote(group: String, highRisk: Boolean, device: String, timer: Int? = null): String =
        "Only people in $group can read these. " + GroupTimer.chatLine(timer, highRisk, device)

    /** Whether a key has gone unchanged for more than eight days. */
    fun keyOld(since: Long, now: Long): Boolean = now - since > 8 * DAY_MS

    /** Whether at least [min] milliseconds have passed since [since]. */
    fun keyOldEnough(since: Long, now: Long, min: Long): Boolean = now - since >= min

    /** How many things are flagged, in words. */
    fun verdict(flagged: Int): String = when (flagged) {
        0 -> "All checked"
        1 -> "1 thing to check"
        else -> "$flagged things to check"
    }
}
