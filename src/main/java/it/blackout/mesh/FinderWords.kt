/*
 * Supplies the fixed and name-filled wording for the Find by Bluetooth screen. line() maps each
 * FinderMath.Band to a guidance sentence, and shown() turns a search's reach, role and latest step
 * into one Shown value. When nothing can be measured, shown() falls back to a "Not in reach"
 * state.
 */
package it.blackout.mesh

/**
 * The words shown by Find by Bluetooth.
 */
object FinderWords {

    const val FINE_PRINT =
        "Bluetooth can't tell direction, only stronger or weaker. Walls and people weaken it."

    const val BUTTON = "Find by Bluetooth"
    const val BLUETOOTH_OFF = "Turn on Bluetooth to search."

    fun title(name: String) = "Finding $name"

    fun card(name: String) = "$name needs help"

    fun withThem(name: String) = "I'm with $name"

    /** Shown where Find by Bluetooth can't run. */
    fun desktop(name: String) =
        "Find by Bluetooth works only on a phone. Search from DarkProof on a phone near $name."

    /** What Find says once a search has ended: the person is safe, or can no longer be found. */
    fun ended(name: String, safe: Boolean) =
        if (safe) "$name is safe"
        else "$name's phone can't be found by Bluetooth right now. A new “I need help” from $name makes it findable again."

    /** The guidance line for each signal band. */
    fun line(band: FinderMath.Band) = when (band) {
        FinderMath.Band.NOT_IN_REACH -> "Keep moving."
        FinderMath.Band.FAR -> "Keep walking and watch the signal."
        FinderMath.Band.NEAR -> "Keep going the way the signal gets stronger."
        FinderMath.Band.VERY_CLOSE -> "Within a few rooms. Call out and listen."
        FinderMath.Band.HERE -> "Within a few steps. Look around."
    }

    /**
     * What the screen shows for one search.
     */
    data class Shown(
        val word: String,
        val line: String,
        val note: String?,
        val ticks: Int,
        val level: Int,
        val here: Boolean,
        val trend: String? = null,
    )

    /**
     * The cases are checked in order, so reach outranks role and role outranks the step. For
     * example, an OTHER reach shows "Not over Bluetooth" even when a step exists. A null step, or
     * one in band NOT_IN_REACH, falls through to the last case.
     */
    fun shown(
        name: String,
        reach: FinderReach,
        role: FinderRole,
        step: FinderMath.Step?,
    ): Shown = when {
        reach == FinderReach.NONE ->
            Shown("Not in reach", line(FinderMath.Band.NOT_IN_REACH),
                "Find by Bluetooth works only when this phone and $name's are linked by Bluetooth. " +
                    "If $name's phone restarted after asking, it can't be recognised until it sends a " +
                    "new check-in.", 0, 0, false)
        reach == FinderReach.OTHER ->
            Shown("Linked", "Not over Bluetooth",
                "Linked to $name's phone, but not over Bluetooth, so the signal can't be measured.",
                0, 0, false)
        role == FinderRole.FAILED ->
            Shown("Linked", "Can't measure",
                "Linked to $name's phone, but this phone can't measure the signal on this link.", 0, 0, false)
        /**
         * Only this case takes ticks, level and trend from the step, and here is true only for
         * band HERE. For example, a VERY_CLOSE step shows its word with "Within a few rooms. Call
         * out and listen." and here set to false.
         */
        step != null && step.band != FinderMath.Band.NOT_IN_REACH ->
            Shown(step.band.word, line(step.band), null, step.ticks, step.band.level,
                step.band == FinderMath.Band.HERE, step.trend?.line)
        else ->
            Shown("Not in reach", line(FinderMath.Band.NOT_IN_REACH),
                "This phone hasn't heard $name's phone yet.", 0, 0, false)
    }
}
