package it.blackout.mesh

// Decides what becomes of quiet alerts that come due.
object QuietRang {
    const val AGAIN_MS = 5 * 60_000L

    // what to do with a due ring: ring it, try it again later, or cancel it
    enum class Gate { RING, AGAIN, CANCEL }

    /**
     * A group ring always rings. A saved but unreadable one is retried, and everything else is
     * cancelled.
     */
    fun gate(group: Boolean, saved: Boolean, readable: Boolean): Gate = when {
        group -> Gate.RING
        saved && !readable -> Gate.AGAIN
        else -> Gate.CANCEL
    }

    // keeps only alerts no more than QuietClock.LATE_MS past their time
    fun again(due: List<QuietAlert>, now: Long): List<QuietAlert> =
        due.filter { now - it.at <= QuietClock.LATE_MS }

    class Result(
        // due now: post these
        val post: List<QuietAlert>,
        // not yet due: schedule these again
        val left: List<QuietAlert>,
        // keys of the books that changed
        val changed: Set<String>
    )

    // matches each due alert, earliest first, to its book and to an armed, not yet
    // alerted clock with the same mark, then posts it, defers it or drops it
    fun handle(
        due: List<QuietAlert>, books: Map<String, QuietBook>, now: Long
    ): Result {
        val post = mutableListOf<QuietAlert>()
        val left = mutableListOf<QuietAlert>()
        val changed = mutableSetOf<String>()
        /**
         * Sorting by time lets earlier rings match their clocks first.
         */
        for (ring in due.sortedBy { it.at }) {
            // a reminder is found by its book's reminder id, an alert by one of the book's clocks
            val kept = books.entries.firstOrNull { (key, book) ->
                if (ring.remind) QuietAlerts.remindId(key) == ring.id
                else book.clocks.values.any { QuietAlerts.id(key, it.member) == ring.id }
            } ?: continue
            val (group, book) = kept
            val clock = book.clocks.values.firstOrNull {
                it.mark == ring.mark && !it.alerted && book.armed(it.member)
            } ?: continue
            // Only matched rings are deferred; a ring with no book or clock is dropped.
            if (ring.at > now) { left.add(ring); continue }
            // a reminder posts only while its clock is still running
            if (ring.remind) {
                // A reminder after its deadline is dropped, not deferred.
                if (now < clock.deadline) {
                    post.add(ring)
                    book.note(clock.member, clock.mark, true); changed.add(group)
                }
                continue
            }
            when (QuietClock.due(clock.deadline, clock.learned, now)) {
                // too long past its deadline to post
                QuietClock.Due.None -> {}
                else -> {
                    // A null time drops the ring; a time not after now posts it at once.
                    when (val shut = book.postableAt(clock, false, now)) {
                        null -> {}
                        // not postable yet: wait until then
                        else -> if (shut > now) left.add(ring.copy(at = shut))
                        else {
                            post.add(ring)
                            book.didPost(clock, now)
                            book.note(clock.member, clock.mark, true, false)
                            changed.add(group)
                        }
                    }
                }
            }
        }
        return Result(post, left, changed)
    }
}
