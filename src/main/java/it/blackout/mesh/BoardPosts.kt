package it.blackout.mesh

import kotlin.collections.ArrayDeque

/**
 * Tracks how many public posts were given to each client in the last minute, so no one
 * can take the whole stall.
 */
class BoardPosts(private val gapMs: Long, private val perMinute: Int, private val perClient: Int) {
    private val taken = ArrayDeque<Pair<Long, String>>()

    /** What happened on one attempt to post. */
    enum class Answer { TAKEN, WAIT, SHARE_USED, FULL }

    @Synchronized
    fun ask(client: String, now: Long): Answer {
        // Drops entries a minute old or more, and any stamped after now, so a clock set back
        // cannot keep them counted.
        taken.removeAll { now - it.first !in 0 until 60_000 }
        val mine = taken.filter { it.second == client }
        return when {
            // The gap is checked first, so a client posting too soon waits even with share left.
            mine.any { now - it.first < gapMs } -> Answer.WAIT
            mine.size >= perClient -> Answer.SHARE_USED
            taken.size >= perMinute -> Answer.FULL
            else -> { taken.addLast(now to client); Answer.TAKEN }
        }
    }

    val remembered: Int
        @Synchronized get() = taken.size
}
