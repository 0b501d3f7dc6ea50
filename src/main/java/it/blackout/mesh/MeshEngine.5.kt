package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object MeshEngine {

    private var app: Context? = null

    @Volatile
    private var leaving: String? = null

    @Volatile
    private var stopped = false
    private val main = Handler(Looper.getMainLooper())
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val keyCache = HashMap<String, Keys>()

    @Volatile
    private var activeCode = ""
    private val messages = ArrayList<Message>()
    private var name = ""

    private class Door(val code: String) {
        val crypto = GroupCrypto(code)
        val receipts = crypto.receipts()
        val intros = crypto.intros()
        val rekeys = crypto.rekeys()
        val id = crypto.groupId()
    }

    // A rekey this device was left out of: epoch number, rank, and how often it already answered.
    private class LeftOut(val number: Long, val rank: Int, val tries: Int)

    /**
     * Returns true when this member needs nothing more or was handled; false stops finishLeaves so
     * the remaining leavers wait for the next try.
     */
    private fun removeLeaver(k: Keys, m: String): Boolean {
        /**
         * Nothing is done for this device itself, after stop, or while this device is leaving the
         * same group.
         */
        if (stopped || m == k.me || leaving == k.code) return true
        leavingOf(k).record(m) ?: return true
        val epoch = k.ring.currentOrNull() ?: return true
        /**
         * A removal rekey needs both the enc and pq key of every member who stays, other than this
         * device and the leaver.
         */
        val others = epoch.members.filter { it != m && it != k.me }
        val haveAll = synchronized(k.known) {
            others.all { k.known[it]?.enc != null && k.known[it]?.pq != null }
        }
        when (LeaveNote.act(
            !k.removed && k.me in epoch.admins, m in epoch.members,
            k.ring.all().any { it.removes == m }, haveAll
        )) {
            LeaveNote.Act.NOTHING -> return true
            LeaveNote.Act.RETRY_HOURLY -> {
                DebugTools.log("leave: a member's encryption key is missing, tries again hourly")
                return false
            }
            LeaveNote.Act.REMOVE_NOW -> {
                val made = makeRekey(k, emptyList(), null, remove = m)
                DebugTools.log(
                    "leave: removing a member who left: " +
                        (if (made) "new key made" else "couldn't, tries again hourly")
                )
                return made
            }
        }
    }

    private fun finishLeaves(k: Keys) {
        if (k.isPublic || stopped) return
        sweepLeaving(k)
        val waiting = leavingOf(k).records.keys.sorted()
        // Sorted so every pass handles leavers in the same order; the first one that can't be
        // finished holds back the rest.
        for (m in waiting) if (!removeLeaver(k, m)) return
    }

    private fun sweepLeaving(k: Keys) {
        if (k.isPublic) return
        val members = synchronized(k.leaveBook) { k.leaveBook.isEmpty() }
        if (members) return
        val asks = k.ring.currentOrNull() ?: return
        val list = k.ring.all()
        val stale = list.mapTo(HashSet()) { it.id }
        changeLeaving(k) {
            it.sweep(
                { m -> m in asks.members },
                { m -> list.firstOrNull { e -> e.removes == m && k.ring.won(e) }?.id },
                stale,
                System.currentTimeMillis()
            )
        }.let { if (it) notifyUi() }
    }

    private fun signed(x: Seen.NewKey): Boolean {
        // The maker's key must map to the sender's id before the signature is checked.
        if (P256.memberId(x.r.maker) != x.o.message.sender) return false
        val point = P256.decompress(x.r.maker) ?: return false
        return P256.verify(point, x.o.digest, x.o.signature)
    }

    private fun answerBehind(k: Keys, made: Long, at: Keyring.Epoch) {
        val epoch = k.ring.currentOrNull() ?: return
        // Only answers if the current epoch is still the one seen and is older than the incoming
        // key.
        if (k.removed || epoch !== at || epoch.made >= made) return
        if (k.ring.tooSoon(k.me, clock())) return
        makeRekey(k, emptyList(), null)
    }

    private fun answerLeftOut(k: Keys) {
        val left = k.leftOut ?: return
        val epoch = k.ring.currentOrNull() ?: return
        // The left-out record is dropped once a later epoch exists, or the same number has a code
        // or a lower rank.
        val past = epoch.number > left.number ||
            (epoch.number == left.number && (epoch.code != null || epoch.rank < left.rank))
        if (k.removed || past) {
            k.leftOut = null
            return
        }
        if (k.ring.tooSoon(k.me, clock())) return
        if (makeRekey(k, emptyList(), null)) {
            setRejoining(k, System.currentTimeMillis())
            // Answers at most twice: the first success sets tries to 1, the second clears the
            // record.
            k.leftOut = if (left.tries == 0) LeftOut(left.number, left.rank, 1) else null
        }
    }

    private fun moveDoor(k: Keys) {
        val ctx = app ?: return
        // Loops when another move arrived while the Door was being built, so the newest code is
        // tried again.
        while (true) {
            val move = k.ring.lastMove() ?: return
            val c = move.code ?: return
            if (k.door.code == c) return
            val door = Door(c)
            // Lock order is messages, then k. The new Door is built before taking the locks, so
            // the code is checked again inside them.
            val proceed = synchronized(messages) {
                synchronized(k) {
                    if (k.ring.lastMove()?.code != c) return@synchronized false

                    val a = k.door
                    // Another thread may already have switched to this code; then only the success
                    // result is returned.
                    if (a.code != c) {
                        Vault.put(ctx, "origin.${door.id}", k.id.toByteArray())
                        // The old door goes first; any earlier entry with the new code is dropped
                        // so the list holds no duplicate.
                        k.oldDoors = listOf(a) + k.oldDoors.filter { it.code != c }
                        k.door = door
                        k.closed = false
                        synchronized(keyCache) {
                            keyCache.remove(a.code)
                            keyCache[c] = k
                        }
                        Vault.put(ctx, "door.${k.id}", c.toByteArray())

                        Groups.replaceCode(ctx, a.code, c)
                        ReadMarks.rename(ctx, a.code, c)
                        ctx.getSharedPreferences("mesh", 0).edit().remove("introAt.${k.id}").apply()
                        if (activeCode == a.code) activeCode = c
                        messages.replaceAll { if (it.group == a.code) it.copy(group = c) else it }
                    }
                    true
                }
            }
            if (proceed) {
                DebugTools.log("the group moved to a new code")
                notifyUi()
                return
            }
        }
    }

    private fun declined(k: Keys): Set<String> {
        val ctx = app ?: return emptySet()
        return ctx.getSharedPreferences("mesh", 0)
            ?.getStringSet("declined.${k.id}", emptySet()) ?: emptySet()
    }

    private fun asking(k: Keys): List<String> {
        val asks = synchronized(k.known) {
            k.known.entries.filter { it.value.pq != null }.associate { it.key to it.value.encAt }
        }
        return Joining.asking(asks, k.members.toSet(), declined(k), k.me, System.currentTimeMillis())
    }

    fun joinRequests(code: String?): List<JoinRequest> {
        val k = held(code) ?: return emptyList()
        val epoch = k.ring.currentOrNull() ?: return emptyList()
        if (k.removed || k.me !in epoch.admins) return emptyList()
        val leaving = k.ring.all().mapNotNull { it.removes }.toSet()
        // Members that any epoch removes are not shown as join requests.
        val wanted = asking(k).filter { it !in leaving }
        return synchronized(k.known) {
            wanted.mapNotNull { m ->
                k.known[m]?.let { JoinRequest(m, it.name.ifEmpty { "Someone" }, it.pub) }
            }
        }
    }

    fun approveJoin(code: String?, id: String, done: (Boolean) -> Unit) {
        io.execute {
            val k = held(code)
            val epoch = k?.ring?.currentOrNull()
            // makeRekey runs only after every check before it passes.
            val ok = k != null && epoch != null && !k.removed &&
                k.me in epoch.admins && id !in epoch.members &&
                makeRekey(k, listOf(id), id)
            main.post { done(ok) }
            notifyUi()
        }
    }

    fun declineJoin(code: String?, id: String) {
        if (stopped) return
        val k = held(code) ?: return
        app?.getSharedPreferences("mesh", 0)?.edit()
            ?.putStringSet("declined.${k.id}", declined(k) + id)?.apply()
        notifyUi()
    }

}
