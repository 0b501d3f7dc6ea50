/*
 * Holds the user-facing wording for a check-in clock: fixed strings, plus small functions that put
 * a time, name, device word or count into a sentence. Every function takes times as ready-made
 * strings, so no time formatting happens here. Many builders choose between two wordings on a flag
 * such as waiting or late, and cardLine picks its line by checking conditions in a fixed order. No
 * state is kept, so calls can happen in any order.
 */
package it.blackout.mesh

object QuietWords {
    const val STOP_WITHOUT = "Stop without checking in"
    const val OFF = "Off"

    // Phrases these words must never use.
    val NEVER = listOf(
        "is missing",
        "didn't check in",
        "did not check in",
        "will be told",
        "are told",
        "group is told",
    )

    const val TITLE = "If I go quiet"
    const val SUBTITLE = "A check-in clock"
    const val SUB =
        "It still works when your phone is off or gone. Only phones that got the clock can tell anyone."

    const val ADD_WHERE = "Add where I am"
    const val ADD_MORE = "Add 30 minutes"

    const val GETTING = "Getting your position\u2026"
    const val CAN_BE_LATE = "It can come a few minutes late."
    const val ADD_WHERE_SUB = "Where you are now goes with the clock"
    const val SHARE_OFF = "To add where you are, turn on location sharing in Settings."
    const val START = "Start the clock"
    const val SAFE = "I'm safe, stop the clock"
    const val LEAD =
        "If you don't check in on time, the phones that got your clock can alert their owners."

    /**
     * Below 60 the count is shown in minutes, and above 60 it is truncated to whole hours. For
     * example, 45 gives "45 min" and 150 gives "2 hours".
     */
    fun chip(minutes: Int): String =
        if (minutes < 60) "$minutes min" else if (minutes == 60) "1 hour" else "${minutes / 60} hours"

    fun checkInBy(time: String) = "Check in by $time"
    fun ends(time: String) = "Ends $time"

    const val OLDER = "Phones on older DarkProof versions only show the message."

    const val REMIND_HIDDEN = "Your check-in clock ends soon. Open DarkProof."

    fun ranOutShort(time: String) = "Ran out at $time"

    const val HIDDEN_TITLE = "DarkProof"
    /**
     * Unlike alertTitle and alertBody, this text names no person or group, so it gives nothing
     * away where the alert is shown.
     */
    const val HIDDEN_BODY = "A check-in clock in your group ran out. Open DarkProof."

    const val REMIND_BODY = "Check in now?"

    fun ranOut(time: String) =
        "Your clock ran out at $time. Phones that have it can alert their owners."

    // Names the phones the clock has reached, never the ones it has not.
    fun reached(names: List<String>) = when (names.size) {
        // An empty list gets its own sentence that says no alert is yet possible, rather than a
        // count of zero.
        0 -> "Not confirmed by any phone yet. Until a phone has it, nobody can be alerted."
        // No more than two names are ever spelled out. With five names, the text gives the first
        // two and then "3 more".
        1 -> "Reached ${names[0]}'s phone so far"
        2 -> "Reached ${names[0]}'s and ${names[1]}'s phones so far"
        else -> "Reached ${names[0]}'s, ${names[1]}'s and ${names.size - 2} more phones so far"
    }

    fun remindTitle(time: String) = "Your check-in clock ends at $time"

    /**
     * The device word defaults to "phone". A caller can pass another word, and the same goes for
     * notKeeping and cardLine.
     */
    fun cantWrite(group: String, device: String = "phone") =
        "This $device isn't let in, so it can't send a clock to $group."

    fun sent(waiting: Boolean) =
        if (waiting) "The clock waits for a phone in reach" else "Clock sent to your group"

    fun added(waiting: Boolean) =
        if (waiting) "30 minutes added. It waits for a phone in reach" else "30 minutes added"
    fun safeSent(waiting: Boolean) =
        if (waiting) "“I'm safe” waits for a phone in reach. The clock stopped here."
        else "“I'm safe” sent. The clock stopped."
    fun stopped(waiting: Boolean) =
        if (waiting) "Clock stopped. The message waits for a phone in reach"
        else "Clock stopped"
    /**
     * A null name means the user's own clock, so the text speaks to "you" and not about a named
     * person.
     */
    fun started(name: String?) = name?.let { "$it started a check-in clock" } ?: "You started a check-in clock"
    fun startedSub(name: String?, time: String) =
        name?.let { "If no check-in from $it reaches this phone by $time, it tells you." }
            ?: "Ends $time. Phones that got it can alert their owners if you don't check in."
    fun alertsOffSub(name: String, time: String) =
        "If no check-in from $name reaches this phone by $time, it shows here. Alerts are off for DarkProof."
    fun notKeeping(device: String = "phone") =
        "This $device isn't keeping this clock."
    // The line under a clock's card; null when nothing is shown for it.
    fun cardLine(name: String?, time: String, keeping: Boolean, alerts: Boolean,
                 alertsOff: Boolean, device: String = "phone", late: Boolean = false): String? = when {
        // The order of checks matters. A null name returns before keeping or alerts are looked at,
        // so the user's own card always gets a line.
        name == null -> startedSub(null, time)
        !keeping -> notKeeping(device)
        // When alerts is false the result is null and no line is shown, whatever alertsOff or late
        // hold.
        !alerts -> null
        // alertsOff is only reached when keeping and alerts are both true. The late note is added
        // only in the last branch.
        alertsOff -> alertsOffSub(name, time)
        else -> startedSub(name, time) +
            if (late) " $CAN_BE_LATE" else ""
    }
    fun stoppedLine(name: String?) =
        name?.let { "$it stopped the check-in clock" } ?: "You stopped your check-in clock"
    fun running(time: String) = "Check-in clock · ends $time"
    /**
     * The time here is when the clock ran out, not when this phone noticed.
     */
    fun overdue(time: String) = "Clock ran out at $time · no check-in has reached this phone"
    fun checkedIn(time: String) = "Checked in at $time"
    // A checked name with a shared key shows up to four of its emoji.
    fun who(name: String, checked: Boolean, shared: Boolean, emoji: List<String>) =
        if (!checked) "$name (not checked)"
        else if (shared) "$name · " + emoji.take(4).joinToString("")
        else name

    // A late alert names the time the clock ran out.
    fun alertTitle(name: String, late: Boolean, time: String) =
        if (late) "$name's check-in clock ran out at $time" else "$name's check-in clock ran out"

    /**
     * The body is put together in a fixed order: the main sentence, then the optional position,
     * then the optional late note.
     */
    fun alertBody(name: String, since: String, late: Boolean, position: String?) =
        buildString {
            append("No check-in from $name has reached this phone since $since. $name's phone may just be out of reach.")
            // A null position adds nothing. Otherwise the text ends with "Last position known:"
            // followed by the given position and a full stop.
            position?.let { append(" Last position known: $it.") }
            if (late) append(" This phone learned of it late.")
        }

    /**
     * The group name goes last, as its own short sentence.
     */
    fun banner(name: String, group: String) =
        "No check-in from $name has reached this phone. In $group."

    // A deadline of 0 means the clock was stopped.
    fun messageAlert(deadline: Long, time: String) =
        if (deadline == 0L) "Stopped the check-in clock."
        else "Started a check-in clock. Ends $time."
}
