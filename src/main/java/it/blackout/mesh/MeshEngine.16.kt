package it.blackout.mesh

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object MeshEngine {
    private var app: Context? = null
    private var db: SQLiteDatabase? = null
    @Volatile
    private var quietOut: QuietOut? = null
    @Volatile
    private var router: MeshRouter? = null
    @Volatile
    private var stopped = false

    private val main = Handler(Looper.getMainLooper())
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val messages = ArrayList<Message>()
    private var deviceId: String? = null
    private var name: String? = null

    // Set while a quiet pass is already queued, so bursts of changes make one pass.
    private val quietQueued = AtomicBoolean()
    /**
     * One shared Runnable instance, so removeCallbacks can cancel the pending timer.
     */
    private val quietTimer = Runnable { quietPass() }

    ///////////////////////////////////////////////////////////////////////
    //                          QUIET CHECK-IN                           //
    ///////////////////////////////////////////////////////////////////////

    private fun quietChanged() {
        notifyUi()
        if (quietQueued.compareAndSet(false, true)) {
            main.postDelayed({
                // The flag is cleared before the pass runs, so a change made during the pass
                // queues another one.
                quietQueued.set(false)
                quietPass()
            }, 300L)
        }
    }

    private fun sweepQuiet(k: Keys, pass: Boolean = true) {
        if (k.isPublic || stopped) return
        val empty = synchronized(k.quietBook) { k.quietBook.isEmpty() }
        if (empty) return
        val epoch = k.ring.currentOrNull() ?: return
        val book = leavingOf(k)
        val now = quietNow()
        val highRisk = highRiskNow()
        val deletes = k.watch.deletes(clock())
        // A clock is kept while its member is in the current epoch or is known to have left.
        if (changeQuiet(k) { it.sweep(now, highRisk, deletes) { m -> m in epoch.members || book.left(m) } } && pass) {
            quietChanged()
        }
    }

    private fun quietReceipt(k: Keys, r: Message) {
        // Receipts from public groups or sent by this device never add a keeper.
        if (k.isPublic || r.sender == deviceId) return
        val clock = synchronized(k.quietBook) { k.quietBook.clock(k.me) } ?: return
        val ids = it.blackout.mesh.Receipt.ids(r.text)
        // A keeper is added only when the receipt lists the id of our own current clock.
        if (clock.id in ids && changeQuiet(k) { it.addKeeper(k.me, clock.id, r.sender) }) {
            notifyUi()
        }
    }

    fun quietPass() {
        if (stopped) return
        io.execute { quietPassNow() }
    }

    private fun quietPassNow() {
        if (stopped) return
        val ctx = app ?: return
        val out = quietOut
        val now = quietNow()
        val hide = AppLock.enabled(ctx)
        val toCome = ArrayList<QuietAlert>()
        val toTake = ArrayList<String>()
        var soonest: Long? = null

        // Keeps the earliest moment at which another pass is needed.
        fun soon(at: Long) {
            val current = soonest
            if (current != null && at >= current) return
            soonest = at
        }

        for (keys in groupsHeld()) {
            // pass is false here so the sweep does not queue a second pass from inside this one.
            sweepQuiet(keys, false)
            val book = quietOf(keys)
            if (book.isEmpty()) continue
            for ((clock, due) in book.alerts(now, keys.me)) {
                if (due is QuietClock.Due.At) {
                    soon(due.at)
                    if (out != null) {
                        toCome.add(quietAlert(keys, clock, false, hide, due.at))
                        changeQuiet(keys) { it.note(clock.member, clock.mark, queued = true) }
                    }
                    continue
                }
                // None means no alert is owed, so the mark is noted as handled and nothing is
                // posted.
                if (due == QuietClock.Due.None) {
                    changeQuiet(keys) { it.note(clock.member, clock.mark, true, false) }
                    continue
                }
                if (out != null) {
                    val late = due == QuietClock.Due.Late
                    val at = book.postableAt(clock, late, now)
                    // A null time means the alert can no longer be posted, so the mark is noted as
                    // handled.
                    if (at == null) {
                        changeQuiet(keys) { it.note(clock.member, clock.mark, true, false) }
                        continue
                    }
                    // Not yet postable: only the wake-up time is kept.
                    if (at > now) {
                        soon(at)
                        continue
                    }
                    out.post(quietAlert(keys, clock, late, hide, now))
                    DebugTools.log("quiet: alert now, " + (if (late) "learned late" else "on time") +
                            (if (hide) ", without names" else ""))
                    changeQuiet(keys) {
                        it.didPost(clock, now)
                        it.note(clock.member, clock.mark, true, false)
                        true
                    }
                }
            }
            // Alerts for clocks that are no longer armed are taken back.
            for (clock in book.clocks.values) {
                if (clock.member != keys.me && !book.armed(clock.member)) {
                    toTake.add(QuietAlerts.id(keys.id, clock.member))
                }
            }
            val mine = book.clock(keys.me)
            if (mine != null && book.armed(keys.me)) {
                if (mine.deadline > now) soon(mine.deadline)
                if (!mine.alerted) {
                    val remindAt = QuietClock.remindAt(mine.ts, mine.deadline)
                    if (remindAt != null) {
                        if (remindAt > now) {
                            soon(remindAt)
                            if (out != null) {
                                toCome.add(quietReminder(keys, mine, hide, remindAt))
                            }
                        } else if (now < mine.deadline && out != null) {
                            out.post(quietReminder(keys, mine, hide, now))
                            changeQuiet(keys) { it.note(keys.me, mine.mark, alerted = true) }
                        }
                    }
                }
            } else {
                // No armed clock of our own, so any reminder still shown is withdrawn.
                toTake.add(QuietAlerts.remindId(keys.id))
            }
        }
        if (out != null) {
            // Withdrawn alerts are taken back before the upcoming ones are armed.
            out.take(toTake)
            out.arm(toCome.sortedBy { it.at })
        }
        DebugTools.log("quiet: pass, " + toCome.size + " to come" + (if (out == null) ", no alerts here" else ""))
        notifyUi()
        // Only one timer is pending at a time; each pass replaces the previous one.
        main.removeCallbacks(quietTimer)
        val next = soonest
        if (next != null) {
            // The delay aims half a second past the soonest moment and is clamped to between one
            // second and one hour: a moment 200 ms away waits 1000 ms, one two hours away waits
            // 3600000 ms and the next pass re-arms from there.
            main.postDelayed(quietTimer, (next - now + 500).coerceIn(1000L, 3600000L))
        }
    }

    /** Handles alerts whose system alarm rang; returns the alerts still to come, or null to arm them again. */
    fun quietAlarmRang(c: Context, due: List<QuietAlert>, out: QuietOut): List<QuietAlert>? {
        if (stopped) return emptyList()
        // Checked once without the lock and again inside it; while a router exists, a normal pass
        // handles the alerts instead.
        if (router != null) {
            quietPass()
            return emptyList()
        }
        synchronized(this) {
            if (stopped) return emptyList()
            if (router != null) {
                quietPass()
                return emptyList()
            }
            val now = quietNow()
            if (app == null) app = c.applicationContext
            if (db == null) {
                runCatching { db = Db(c.applicationContext).writableDatabase }
                    .onFailure { DebugTools.log("quiet: can't open the store: $it") }
            }
            // Without a store, alerts whose time has passed are dropped and only future ones stay
            // armed.
            val d = db ?: return due.filter { it.at > now }
            // Sealed clocks cannot be read without historyKey, so null asks the caller to arm the
            // same alerts again rather than lose them.
            if (historyKey == null && quietSealed(d)) {
                DebugTools.log("quiet: the alarm rang, the clocks can't be opened right now: armed again")
                return null
            }
            sealPlainClocks()
            val books = quietBooks(d) ?: return due.filter { it.at > now }
            val result = QuietRang.handle(due, books, now)
            for (alert in result.post) {
                out.post(alert)
            }
            for (group in result.changed) {
                saveQuiet(group, books.getValue(group).saved)
            }
            DebugTools.log("quiet: the alarm rang, " + result.post.size + " posted, " +
                    result.left.size + " to come, " +
                    (due.size - result.post.size - result.left.size) + " dropped")
            return result.left
        }
    }

    private fun hm(ms: Long): String {
        val ctx = app ?: return ""
        return it.blackout.mesh.clock(ctx, ms) ?: ""
    }

    private fun quietAlert(k: Keys, cl: QuietBook.Clock, late: Boolean, hide: Boolean, at: Long): QuietAlert {
        val who = quietName(k, cl.member)
        val group = groupName(k.code) ?: "your group"
        val title = QuietWords.alertTitle(who, late, hm(cl.deadline))
        val id = QuietAlerts.id(k.id, cl.member)
        val shownTitle = if (hide) "DarkProof" else title
        // When hidden, the notice shows fixed text with no names; the real title is still passed
        // as a separate field.
        val body = if (hide) {
            "A check-in clock in your group ran out. Open DarkProof."
        } else {
            val position = quietPosition(k, cl)
            QuietWords.alertBody(who, hm(cl.ts), late, if (position != null) hm(position) else null)
        }
        val banner = QuietWords.banner(who, group)
        return QuietAlert(id, cl.mark, at, shownTitle, body, title, banner, k.code, false, false)
    }

    private fun quietReminder(k: Keys, mine: QuietBook.Clock, hide: Boolean, at: Long): QuietAlert {
        val title = QuietWords.remindTitle(hm(mine.deadline))
        return QuietAlert(
            QuietAlerts.remindId(k.id), mine.mark, at, if (hide) "DarkProof" else title,
            if (hide) "Your check-in clock ends soon. Open DarkProof." else "Check in now?", title, "Check in now?",
            k.code, true, !hide
        )
    }

    private fun quietName(k: Keys, member: String): String {
        val members = k.members.toSet()
        // Names are copied while holding the lock on known; the rest works on the copies.
        val (memberName, pub, others) = synchronized(k.known) {
            val memberName = k.known[member]?.name ?: ""
            val pub = k.known[member]?.pub
            val others = k.known.entries
                .filter { it.key != member && it.key in members }
                .map { it.value.name }
            Triple(memberName, pub, others)
        }
        val shown = memberName.ifEmpty { "Someone" }
        val key = Vouch.key(shown)
        // Another member whose name reads the same as this one.
        val clash = others.any { Vouch.key(it.ifEmpty { "Someone" }) == key }
        val emoji = if (pub != null) P256.emoji(pub).map { Fingerprint.EMOJI[it] } else emptyList()
        return QuietWords.who(shown, isChecked(k.code, member), clash, emoji)
    }

    fun quietName(code: String?, member: String): String? {
        val keys = held(code)?.takeUnless { it.isPublic } ?: return null
        // A "web-" prefix on the member id is removed before lookup.
        return quietName(keys, member.removePrefix("web-"))
    }

    /** When the member's position was last known: from their clock or their latest verified check-in. */
    private fun quietPosition(k: Keys, cl: QuietBook.Clock): Long? {
        // In high-risk mode no position time is given.
        if (highRiskNow()) return null
        val lastSpot = synchronized(messages) {
            messages.lastOrNull {
                !it.public && it.group == k.code && it.verified && it.sender == cl.member &&
                        CheckIn.spot(it.text) != null
            }?.ts
        }
        return listOfNotNull(if (cl.spot != null) cl.ts else null, lastSpot).maxOrNull()
    }

    fun quietOwn(code: String?, now: Long = quietNow()): Pair<QuietBook.Clock, QuietBook.State>? {
        val keys = held(code)?.takeUnless { it.isPublic } ?: return null
        return synchronized(keys.quietBook) {
            val book = keys.quietBook
            val clock = book.clock(keys.me)
            val state = book.state(keys.me, now)
            // Returns a result only while our own clock exists, has a state and is armed.
            if (clock != null && state != null && book.armed(keys.me)) clock to state else null
        }
    }

    fun quietState(code: String?, member: String, now: Long = quietNow()): QuietBook.State? {
        val keys = held(code)?.takeUnless { it.isPublic } ?: return null
        val id = memberId(keys, member)
        // Our own clock has no state here; quietOwn covers it.
        if (id == keys.me) return null
        return synchronized(keys.quietBook) { keys.quietBook.state(id, now) }
    }
}
