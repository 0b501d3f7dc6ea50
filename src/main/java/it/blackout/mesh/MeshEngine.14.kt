package it.blackout.mesh

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object MeshEngine {
    private var app: Context? = null
    private var db: SQLiteDatabase? = null

    /** The code of the group being left right now, or null. */
    @Volatile private var leaving: String? = null
    @Volatile private var router: MeshRouter? = null
    @Volatile private var stopped = false
    private val main = Handler(Looper.getMainLooper())
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val messages = ArrayList<Message>()
    private val kept = HashMap<String, KeepLess.Held>()

    /** Guards [mine] and [handedOff]. */
    private val ids = Any()

    /** Ids of the packets we sent ourselves. */
    private val mine = HashSet<String>()
    private var handedOff = RecentIds(0)
    private val pendingAcks = ArrayList<Triple<String, Keys, Journey.Note>>()
    private var name: String? = null

    /** The id of the last leave note sent, by group id. */
    private val told = HashMap<String, String>()

    /** Groups left while no router was running. */
    private val leftCold = HashSet<String>()

    /**
     * Makes the given members admins as well, through a rekey. Only an admin of
     * the current epoch can do it; members who are already admins are skipped.
     */
    fun handOver(code: String?, ids: List<String>, done: (Boolean) -> Unit) {
        io.execute {
            val keys = held(code)
            val epoch = keys?.ring?.currentOrNull()
            var ok = false
            if (keys != null && epoch != null && !keys.removed && keys.me in epoch.admins) {
                // Ids that aren't current members, or are already admins, are dropped. With none
                // left, no rekey runs and done gets false.
                val picked = ids.map { memberId(keys, it) }
                    .filter { it in epoch.members && it !in epoch.admins }
                    .distinct()
                ok = picked.isNotEmpty() && makeRekey(keys, emptyList(), null, epoch.admins + picked)
            }
            // done always runs on the main thread, after the io work has finished.
            main.post { done(ok) }
            notifyUi()
        }
    }

    /** Tells the group we left; returns the id of the note, or null when it can't be sent. */
    fun sendLeaveNote(code: String?): String? {
        if (!canTell(code)) return null
        val keys = held(code) ?: return null
        val router = MeshEngine.router ?: return null
        val note: Packet
        synchronized(messages) {
            val group = keys.group
            val id = Packet.newId(group.mailbox)
            val now = System.currentTimeMillis()
            note = group.packet(
                id, now,
                sealOne(
                    keys, group, false, id, now, keys.me, name,
                    "\ud83d\udc4b I left the group", null, field = LeaveNote.field
                ).first
            )
            save(note, StoreCap.Kind.GROUP, -1L)
            kept[id] = KeepLess.Held(-1L, note.ts, keys.id)
        }
        synchronized(ids) {
            // The id is recorded among the packets we sent ourselves.
            mine.add(note.id)
        }
        synchronized(told) {
            // Only the latest note per group is kept; a second leave note overwrites the first.
            told[keys.id] = note.id
        }
        router.publish(note)
        DebugTools.log("leave note ${note.id} sent")
        return note.id
    }

    fun toldNote(code: String?): String? {
        val keys = held(code) ?: return null
        return synchronized(told) { told[keys.id] }
    }

    fun untold() {
        synchronized(told) {
            told.clear()
        }
    }

    fun noteLeft(id: String): Boolean = synchronized(ids) { handedOff.contains(id) }

    /** True while a group left cold is still gone; once it's back, it stops blocking. */
    @Synchronized
    private fun leftColdBlocks(c: Context, code: String): Boolean {
        if (!leftCold.contains(code)) return false
        if (Groups.find(c, code) == null) return true
        leftCold.remove(code)
        return false
    }

    fun isLeaving(): Boolean = leaving != null

    /** Waits up to [ms] milliseconds for a leave in progress to finish. */
    fun awaitLeft(ms: Long) {
        // The deadline is in nanoseconds, so 500 ms gives 500,000,000 ns. Polling every 20 ms
        // means the wait can overrun by up to one sleep.
        val until = System.nanoTime() + ms * 1_000_000L
        while (leaving != null && System.nanoTime() < until) {
            Thread.sleep(20L)
        }
    }

    fun leave(context: Context, code: String, keeping: String? = null, done: (SavedGroup?) -> Unit) {
        if (stopped) return
        val appContext = context.applicationContext
        val keys = held(code)
        if (keys != null) {
            // Acks queued for this group's keys are dropped, matched by identity rather than
            // equality.
            pendingAcks.removeAll { it.second === keys }
        }
        // Set before queuing, so isLeaving and awaitLeft already see the leave while it waits
        // behind other io work. The finally clears it even when the task returns early on stop.
        leaving = code
        io.execute {
            try {
                if (stopped) return@execute
                if (router == null) {
                    // No router running: open the store ourselves and leave offline.
                    synchronized(MeshEngine) {
                        if (router == null) leftCold.add(code)
                        if (app == null) app = appContext
                        if (db == null) {
                            runCatching { db = Db(appContext!!).writableDatabase }
                                .exceptionOrNull()?.let { DebugTools.log("leave: can't open the store: $it") }
                        }
                        // This runs even when opening the store failed; that failure is only
                        // logged.
                        leaveNow(appContext!!, code, keeping, done)
                    }
                } else {
                    leaveNow(appContext!!, code, keeping, done)
                }
            } finally {
                leaving = null
            }
        }
    }
}
