package it.blackout.mesh

import kotlin.collections.ArrayDeque

/**
 * Pages through stored events per mailbox on one relay, one open request at a time,
 * and records in [since] how far each mailbox was read.
 */
class CatchUp(
    private val relay: String,
    private val since: RelaySince,
    private val prefix: String = "cu",
    /** The per-minute request budget. */
    private val pace: RelayPace = RelayPace(),
) {
    /** A page with this many events is taken as full. */
    private val max = Nostr.PAGE

    private var ahead = false
    private var begun = 0L
    private var n = 0
    private var pages = 0
    private var count = 0
    private var floor = Long.MAX_VALUE
    private var slow = false
    /** When the open page was asked for. */
    var sentAt = 0L
        private set
    private val todo = ArrayDeque<Int>()

    /** Mailboxes read to the end. */
    val done = HashSet<Int>()

    /** The page that is open. */
    var current: Req? = null
        private set

    /** One paged request: subscription id, mailbox and time window. */
    class Req(val subId: String, val mailbox: Int, val since: Long, val until: Long?) {
        fun text() = Nostr.catchUp(subId, mailbox, since, until)
    }

    /**
     * Counts one request against the budget of 6000 per minute. Past it the chase is
     * throttled and no longer advances the memory.
     */
    fun allow(now: Long): Boolean {
        // Times here are in seconds, as the week in Nostr.KEEP_S shows, so the budget resets once 60 s
        // pass since pace.from.
        if (now - pace.from >= 60) {
            pace.from = now; pace.n = 0
        }
        // Refused requests still count, and slow is never cleared in this class.
        if (++pace.n > Nostr.RELAY_PER_MINUTE) {
            slow = true; return false
        }
        return true
    }

    /** The mailboxes to walk, one page at a time. */
    fun add(mailboxes: Collection<Int>) {
        mailboxes.forEach {
            if (it !in done && it !in todo && it != current?.mailbox) todo.addLast(it)
        }
    }

    /** The request to send next, or nothing while a page is still open. */
    fun next(now: Long): Req? {
        if (current != null) return null
        val m = todo.removeFirstOrNull() ?: return null
        begun = now; pages = 0
        ahead = false
        // Start a little before the remembered point, but never more than a week back.
        return page(m, maxOf(now - Nostr.KEEP_S, (since.get(relay, m) ?: 0L) - 1500), null, now)
    }

    /** Counts an event that arrived on the open page. */
    fun event(subId: String, createdAt: Long) {
        if (current?.subId == subId) { count++; floor = minOf(floor, createdAt) }
    }

    /** The same count, fed by the socket loop. */
    fun frame(text: String) { Nostr.dated(text)?.let { event(it.subId, it.createdAt) } }

    /** A page ended: walk deeper, chase an owed window, or move to the next mailbox. */
    fun end(subId: String, complete: Boolean, now: Long): Req? {
        // An end for a subscription that is not open is ignored.
        val r = current?.takeIf { it.subId == subId } ?: return null
        current = null
        // An unfinished or throttled page moves on without touching the memory.
        if (!complete || slow) return next(now)
        // Mailbox 38262 gets a single page, the others up to four.
        val single = r.mailbox == Nostr.PUBLIC_MAILBOX
        val maxPages = if (single) 1 else Nostr.MAX_PAGES
        val full = count >= max
        // A full page whose oldest event sits on its own upper bound steps one below it.
        val deeper = if (r.until != null && floor == r.until && floor > Long.MIN_VALUE) floor - 1 else floor
        if (ahead) {
            // A full owed page leaves the rest below it owed; otherwise the window shrinks to
            // empty and is cleared below.
            this.since.owe(relay, r.mailbox, r.since, if (full) deeper else r.since)
        } else {
            if (full && pages < maxPages) return page(r.mailbox, r.since, deeper, now)
            // The mark is when this mailbox began, so events arriving during the walk stay after
            // it.
            done += r.mailbox; this.since.advance(relay, r.mailbox, begun)
            // What a full page left unread is owed for later.
            if (full && !single) {
                val prev = this.since.owed(relay, r.mailbox)
                // A debt already owed is widened to the older start, not replaced.
                this.since.owe(relay, r.mailbox, minOf(r.since, prev?.first ?: r.since), deeper)
            }
        }
        // Walk an owed window while pages remain; an empty one is cleared.
        val debt = this.since.owed(relay, r.mailbox)
        // Pages count across the walk and its debt, so one mailbox never takes more than maxPages
        // requests in a row.
        if (debt != null && pages < maxPages) {
            val tail = maxOf(debt.first, now - Nostr.KEEP_S)
            if (tail < debt.second) {
                ahead = true
                return page(r.mailbox, tail, debt.second, now)
            }
            // Setting 0 to 0 clears the debt.
            this.since.owe(relay, r.mailbox, 0, 0)
        }
        return next(now)
    }

    /** A live event on a mailbox already read through advances the memory. */
    fun live(mailbox: Int, createdAt: Long, now: Long) {
        // A future-dated event cannot push the mark past now.
        if (mailbox in done && !slow) since.advance(relay, mailbox, minOf(createdAt, now))
    }

    private fun page(m: Int, from: Long, until: Long?, now: Long): Req {
        count = 0; floor = Long.MAX_VALUE; pages++; sentAt = now
        // Ids run cu1, cu2 and so on, so an end for an older page never matches.
        return Req("$prefix${++n}", m, from, until).also { current = it }
    }
}
