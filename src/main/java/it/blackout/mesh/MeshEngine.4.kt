package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executors
import kotlin.math.max

/// Runs the group protocol. Every method takes the group it acts on, so any number of groups can
/// run at once.
object MeshEngine {

    private class LeftOut(val number: Long, val rank: Int, val tries: Int)

    private class Waiting(
        val from: String, val text: String, val photo: ByteArray?,
        val voice: ByteArray? = null,
    )

    /* ---- runtime ---- */

    private var app: Context? = null
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private val rnd = SecureRandom()
    private val keyCache = HashMap<String, Keys>()

    /* ---- relay ---- */

    @Volatile private var router: MeshRouter? = null

    /* ---- bookkeeping ---- */

    private lateinit var ids: Any
    private lateinit var receiptIds: RecentIds
    private lateinit var myReceipts: HashSet<String>

    /* ---- routing ---- */

    private lateinit var messages: ArrayList<Message>
    private lateinit var kept: HashMap<String, KeepLess.Held>

    @Volatile private var stopped = false

    private var name: String? = null

    /// Messages typed into a group before this phone could open any of its keys. They go out once
    /// a key for the group is added.
    private val waiting = HashMap<String, MutableList<Waiting>>()

    private lateinit var dueLock: Any
    @Volatile private var dueAt = 0L

    /* ---- disappearing messages ---- */

    /// The group's disappearing timer and who set it, as a name to show.
    fun timer(code: String): Keyring.Timer {
        val k = held(code) ?: return Keyring.Timer(null, null)
        if (k.isPublic || !k.joined) return Keyring.Timer(null, null)
        val t = k.ring.timer()
        val by = t.by
        val name = when {
            by == null -> null
            by == k.me -> "you"
            else -> synchronized(k.known) { k.known[by]?.name }?.takeIf { it.isNotEmpty() } ?: "an admin"
        }
        return Keyring.Timer(t.seconds, name, t.counts)
    }

    /// May this phone set the group's timer: an admin of the current epoch that isn't removed.
    fun canSetTimer(code: String): Boolean {
        val k = held(code) ?: return false
        if (k.isPublic || k.removed || stopped) return false
        return k.ring.currentOrNull()?.admins?.contains(k.me) == true
    }

    fun setTimer(code: String, seconds: Int, done: (Boolean) -> Unit) = io.execute {
        var ok = false
        val k = held(code)
        if (k != null && canSetTimer(code)) {
            // An unchanged timer counts as success without a rekey or a notice.
            if (k.ring.timer().seconds == seconds) ok = true
            else if (makeRekey(k, emptyList(), null, timer = seconds)) {
                ok = true
                sendTimerNotice(k, seconds)
            }
        }
        main.post { done(ok) }
        notifyUi()
    }

    // A group message announcing the new timer, which also carries the timer in its own field.
    private fun sendTimerNotice(k: Keys, seconds: Int) {
        if (stopped || !k.joined || k.removed) return
        val r = router ?: return
        var p: Packet
        synchronized(messages) {
            val g = k.group
            val id = Packet.newId(g.mailbox)
            val ts = System.currentTimeMillis()
            p = packet(g, id, ts, sealOne(k, g, false, id, ts, k.me, name,
                GroupTimer.notice(seconds), null, timer = GroupTimer.field(seconds)).first)
            val key = MeshRouter.key(p)
            // The id and router key are recorded before publishing, which happens outside the
            // messages lock.
            synchronized(ids) { myReceipts.add(id); receiptIds.add(key) }
            save(p, StoreCap.Kind.GROUP, -1)
            kept[id] = KeepLess.Held(-1, p.ts, k.id)
        }
        r.publish(p)
    }

    /// Folds the ring's current timer into the group's watch. True when the watch reports a
    /// change; the watch is saved whenever it differs from before.
    private fun observeTimer(k: Keys, now: Long): Boolean {
        if (k.isPublic) return false
        val secs = k.ring.timer().seconds
        // The watch is copied, observed and swapped under watchLock, so readers of k.watch never
        // see a half-updated watch. Only the preference write happens outside the lock.
        val (changed, set) = synchronized(k.watchLock) {
            val was = k.watch
            val w = was.copy()
            val ch = w.observe(secs, now)
            // This compares the copy's contents with the stored watch, so an observe that changed
            // nothing saves nothing.
            val did = w != k.watch
            k.watch = w
            ch to (if (did) w.saved else null)
        }
        set?.let { app?.getSharedPreferences("mesh", 0)?.edit()?.putString("timer." + k.id, it)?.apply() }
        return changed
    }

    /// The timer may have changed just now: logs and refreshes on a change, then reschedules the
    /// next expiry.
    private fun timerMayHaveChanged(k: Keys) {
        if (observeTimer(k, clock())) { DebugTools.log("timer: ${k.ring.timer().seconds ?: "not known"}"); notifyUi() }
        io.execute { scheduleDue() }
    }

    /// Compacts once if any held group has a timer set.
    fun cleanUpIfTimed() {
        val ids = groupsHeld()
        if (ids.isEmpty()) return
        // One compaction covers every group, so the loop stops at the first timed one.
        for (k in ids) if ((k.watch.seconds ?: 0) > 0) { io.execute { compact() }; break }
    }

    /**
     * The same Keys can sit under more than one cache entry; distinct counts it once.
     */
    private fun groupsHeld(): List<Keys> = synchronized(keyCache) { keyCache.values.distinct() }.filter { !it.isPublic }

    /// Arm one callback at the earliest expiry across every timed group, one second late: one
    /// callback, not one per group.
    private fun scheduleDue() {
        if (stopped) return
        val now = clock()
        var soonest: Long? = null
        for (k in groupsHeld()) {
            val watch = k.watch
            val seconds = watch.seconds ?: continue
            if (seconds <= 0) continue
            val ats = synchronized(messages) {
                kept.values.filter { it.group == k.id }.map { it.at }
            }
            val due = Disappear.next(ats, seconds * 1000L) ?: continue
            // Never before this watch was settled.
            val at = max(due, watch.settledAt)
            if (soonest == null || at < soonest) soonest = at
        }
        val due = soonest
        // With no timed group, dueAt is cleared so that dueSoon will arm the next expiry.
        if (due == null) { dueAt = 0; return }
        synchronized(dueLock) {
            // A callback already armed for a moment after now and no later than this due covers
            // it, so nothing new is posted; an armed time later than due is replaced.
            if (dueAt in (now + 1)..due) return
            dueAt = due
        }
        main.postDelayed({
            // Runs only if no later call has re-armed dueAt since this was posted, so a superseded
            // callback does nothing.
            if (dueAt == due && !stopped) { dueAt = 0; io.execute { compact() } }
        }, (due - now).coerceIn(0, 60 * 60_000L) + 1_000L)
    }

    /// Schedules the next expiry when none is armed and this group has a timer.
    private fun dueSoon(k: Keys) {
        // Any armed callback, for any group, already triggers scheduleDue's full pass over every
        // group.
        if (dueAt != 0L) return
        if ((k.watch.seconds ?: 0) > 0) io.execute { scheduleDue() }
    }

    /// Takes in a new key after checking its signature. True when it added an epoch.
    private fun acceptRekey(x: Seen.NewKey): Boolean {
        val k = x.k
        val r = x.r
        val sender = x.o.message.sender
        // Nothing about the rekey is acted on before its signature checks out.
        if (!signed(x)) return false
        val pinned = Groups.pins(app ?: return false, k.code)
        val allows = Invite.allows(pinned, r.maker)
        // Only logged here; the rekey still goes to the ring, with allows passed along.
        if (!allows && !k.joined) DebugTools.log("new key from someone this invite doesn't name: ignored")
        // A removal from someone else through our own door while we are rejoining, after which the
        // ring has moved on: the group is closed to us.
        if (r.removal && k.rejoining && sender != k.me && x.door === k.door
            && k.ring.movedOn(r, sender)) k.closed = true
        val sp = app?.getSharedPreferences("mesh", 0)
        val added = k.ring.take(
            r, sender, k.me, x.door.code, moved = x.door !== k.door, k.removedAt,
            allows = allows, removedBy = k.removedBy, names = Invite.names(pinned, r.maker),
            others = otherCodes(k), timer = GroupTimer.read(x.o.fifth),
        ) { which ->
            k.encs.open(which, Rekey.info(x.door.id), Rekey.aad(x.packetId, k.me))
        }
        val result = when (added) {
            Keyring.Taken.Ignored -> false
            is Keyring.Taken.LeftOut -> {
                DebugTools.log("epoch ${added.number} lists this phone, but its part doesn't open")
                // Only a higher epoch replaces the recorded one, and doing so resets its tries to
                // zero.
                if ((k.leftOut?.number ?: 0L) < added.number)
                    k.leftOut = LeftOut(added.number, added.rank, tries = 0)
                // Answered after a random delay of up to three seconds.
                main.postDelayed({ io.execute { answerLeftOut(k) } }, rnd.nextInt(3_000).toLong())
                false
            }
            Keyring.Taken.Closed -> {
                k.closed = true
                sp?.edit()?.putBoolean("closed." + k.id, true)?.apply()
                false
            }
            is Keyring.Taken.Removed -> {
                k.removedAt = added.number to added.rank
                k.removedBy = added.by
                sp?.edit()?.putString("removedAt." + k.id, "${added.number}:${added.rank}:${added.by}")?.apply()
                DebugTools.log("removed from a group")
                false
            }
            is Keyring.Taken.Added -> {
                if (added.back) {
                    k.removedAt = null
                    k.removedBy = null
                    sp?.edit()?.remove("removedAt." + k.id)?.apply()
                }
                if (added.moveTo != null) moveDoor(k)
                saveRing(k)
                timerMayHaveChanged(k)
                // The current epoch, added by someone else, ends rejoining.
                if (k.ring.current() == added.epoch && sender != k.me) setRejoining(k, 0)
                // Taking the queue under the lock means only one accepted rekey ever sends these
                // messages.
                val queued = synchronized(waiting) { waiting.remove(k.id) }
                if (queued != null) io.execute {
                    // Sent under the name it was written under.
                    for (w in queued) post(
                        board = false, from = w.from, text = w.text, z = false, photo = w.photo,
                        to = k.code, voice = w.voice,
                    )
                }
                DebugTools.log("epoch ${r.epoch}: ${r.members.size} member(s)" +
                    if (r.removal) ", after a removal" else "")
                true
            }
        }
        // Parts are saved whatever the result, including ignored or removed.
        if (k.ring.partsToSave()) saveParts(k)
        return result
    }

    /// Codes of the other groups this phone holds, saved or cached.
    private fun otherCodes(k: Keys): List<String> {
        val app = app ?: return emptyList()
        return (Groups.all(app).map { it.code } +
            synchronized(keyCache) { keyCache.filterValues { it !== k }.keys.toList() }).filter { it != k.code }
    }

    /// As an admin, rekeys out each member still due to be removed, stopping at the first rekey
    /// that fails.
    private fun finishRemovals(k: Keys) {
        if (k.removed) return
        if (k.ring.currentOrNull()?.admins?.contains(k.me) != true) return
        for (m in k.ring.stillToRemove()) {
            // This phone never rekeys itself out.
            if (m == k.me) continue
            // Later removals wait; a failed rekey ends the whole pass.
            if (!makeRekey(k, emptyList(), null, removing = m)) return
        }
    }

    /// A member's leaving note: when valid, it is recorded and, after a random delay, the leaver
    /// is removed.
    private fun tookNote(k: Keys, o: GroupCrypto.Opened, head: Boolean?) {
        if (stopped || k.isPublic) return
        if (o.message.notice != Notice.Leave) return
        // A leaver is matched without the "web-" prefix.
        val who = o.message.sender.removePrefix("web-")
        val verdict = LeaveNote.verdict(who, k.me, head, o.opener, k.ring)
        DebugTools.log("leave note ${o.message.id}: $verdict")
        if (verdict != LeaveNote.Verdict.VALID) return
        val n = o.opener?.number ?: return
        // If the note changes nothing, no removal is scheduled.
        if (!changeLeaving(k) { it.take(who, o.message.ts, n, System.currentTimeMillis()) }) return
        notifyUi()
        main.postDelayed({ io.execute { removeLeaver(k, who) } }, rnd.nextInt(3_000).toLong())
    }

}
