package it.blackout.mesh

import kotlin.comparisons.compareBy

/** Bounds on the join prompts a group can have waiting.
 * The cap means one address can never take the queue from everyone else, and questions
 * older than a week are no longer asked. */
object Joining {
    /** Alert at most this often. */
    const val ALERT_EVERY_MS = 60_000L

    /** Above this many waiting questions no more are kept. */
    const val MAX_ASKING = 20

    /** The pending questions, oldest first. The member is never asked about themself,
     * and a group they already hold or declined is a decision already made. */
    fun asking(introduced: Map<String, Long>, members: Set<String>,
        declined: Set<String>, me: String, now: Long): List<String> =
        introduced.filter { (g, at) ->
            g != me && g !in members && g !in declined && at >= now - 7 * 24 * 60 * 60_000L
        }.entries.sortedWith(compareBy({ it.value }, { it.key }))              // tie-break: the same order after a restart
            .take(MAX_ASKING).map { it.key }

    /** Whether this arrival keeps its queue slot: always for me or an already listed id,
     *  otherwise only while the queue is below the cap. */
    fun keeps(id: String, asking: Collection<String>,
        listed: Set<String>, me: String): Boolean =
        id == me || id in listed || asking.size < MAX_ASKING

    /** Due once ALERT_EVERY_MS has passed since the last alert; a last time in the
     * future counts as due, so a clock that went back does not mute alerts. */
    fun alertDue(last: Long, now: Long): Boolean = now - last >= ALERT_EVERY_MS || now < last
}
