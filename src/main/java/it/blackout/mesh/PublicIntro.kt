package it.blackout.mesh

/** Whether the intro on the public channel is shown. */
object PublicIntro {

    /** How long after the node's own last post the intro stays wanted: a week. */
    const val SHOWN_MS = 7L * 24 * 60 * 60 * 1000

    /**
     * Wanted while [writing], or when [lastOwnPost] is less than [SHOWN_MS] before [now].
     */
    fun wanted(writing: Boolean, lastOwnPost: Long?, now: Long): Boolean =
        writing || lastOwnPost != null && now - lastOwnPost < SHOWN_MS
}
