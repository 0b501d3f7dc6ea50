package it.blackout.mesh

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object MeshEngine {

    /** A message held back in [waiting]. */
    private class Waiting(val from: String, val text: String, val photo: ByteArray?, val voice: ByteArray? = null)

    private const val ACK_SPREAD_MS = 20_000
    const val BOARD = "board"
    private const val HANDED_OFF_MAX = 2000
    // Three days.
    private const val INTRO_EVERY = 3 * 24 * 60 * 60_000L
    private const val MAX_KNOWN = 500
    private const val MAX_NAME_BYTES = 200
    private const val MAX_PUBLIC = 2000
    const val MAX_TTL = 16
    const val NEW_KEY_AFTER_MS = 24 * 60 * 60_000L
    private const val OVER_PREF = "handedOffOver"
    private const val WEEK = 7 * 24 * 60 * 60_000L

    @Volatile private var active: Keys? = null
    @Volatile private var allKeys = false
    private var app: Context? = null
    @Volatile private var compacting = false
    private var db: SQLiteDatabase? = null
    private var doorBytes = 0L
    private var doorCount = 0
    @Volatile private var dueAt = 0L
    private var firstAck = 0L
    @Volatile private var helpLookedAt = false
    @Volatile private var historyKeyHeld: ByteArray? = null
    private var indexBytes = 0L
    private var lastAck = 0L
    @Volatile private var leaving: String? = null
    private var publicKeys: Keys? = null
    @Volatile private var quietAhead = 0L
    @Volatile private var quietOut: QuietOut? = null
    private var startedAt = 0L

    private val main = Handler(Looper.getMainLooper())
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val unchecked = KeyWait<Keys, Pending>()
    private val waiting = HashMap<String, List<Waiting>>()
    private val rnd = SecureRandom()
    private val rescanQueued = AtomicBoolean()
    private val keyCache = HashMap<String, Keys>()
    @Volatile private var others: List<Keys> = emptyList()
    @Volatile private var activeCode = ""

    /** Random 6-byte id in hex, fresh on every run. */
    val linkId: String = ByteArray(6).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private val messages = ArrayList<Message>()
    private val messageIds = HashSet<String>()
    private val shownAs = HashMap<String, String>()
    private var deliveries = Deliveries()
    private var reactions = Reactions()
    private var index = HashMap<String, StoreCap.Entry>()
    private val kept = HashMap<String, KeepLess.Held>()
    private val gone = GoneList()
    private val joinAlertAt = HashMap<String, Long>()
    private val ids = Any()
    private val receiptIds = RecentIds(20000)
    private val mine = HashSet<String>()
    private val myReceipts = HashSet<String>()
    private var handedOff = RecentIds(HANDED_OFF_MAX)
    private val handedOffOver = HashMap<String, String>()
    @Volatile private var fromRelays = FromRelays()
    private val pendingAcks = ArrayList<Triple<String, Keys, Journey.Note>>()

    @Volatile
    var nearbyNodes: () -> Set<String> = { emptySet() }

    var deviceId: String = ""
        private set
    var name: String = ""
        private set
    var transportStatus: String = "Starting\u2026"

    private val dueLock = Any()
    private val historyLock = Any()
    private val told = HashMap<String, String>()
    private val leftCold = HashSet<String>()
    private val quietQueued = AtomicBoolean()
    private val quietTimer = Runnable { quietPass() }

    @Volatile
    var router: MeshRouter? = null
        private set

    @Volatile
    var stopped = false
        private set

    var sender: ((String, Packet) -> Unit)? = null

    var lora: LoraLink? = null

    var meshcore: MeshCoreLink? = null

    var ble: BleLink? = null

    @Volatile
    var wifi: WifiLink? = null
        private set

    @Volatile
    var nostr: NostrLink? = null
        private set

    var listener: (() -> Unit)? = null

    var onIncoming: ((Message) -> Unit)? = null

    @Volatile
    var storeProblem: String? = null
        internal set

    /** Start the engine under a name and a group code. */
    @Synchronized
    fun start(c: Context, name: String, code: String) {
        if (router != null || stopped) return
        if (leftColdBlocks(c, code)) return
        app = c.applicationContext
        val prefs = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)
        // Read before the device id is first written, so it is false only on a run with no saved
        // device id; the migration below then marks no existing groups as founded.
        val hadA = prefs.contains("device")
        // A 12-character device id, made once and kept.
        val id = prefs.getString("device", null) ?: UUID.randomUUID().toString().take(12).also {
            prefs.edit().putString("device", it).apply()
        }
        this.deviceId = id
        this.name = name
        startedAt = System.currentTimeMillis()

        // Both handed-off structures are replaced under the same lock, so readers holding it never
        // see one restored and the other stale.
        synchronized(ids) {
            handedOff = RecentIds(
                HANDED_OFF_MAX,
                prefs.getString("handedOff", "")!!.split(',').filter { it.isNotEmpty() }
            )
            handedOffOver.clear()
            handedOffOver.putAll(parseOver(prefs.getString(OVER_PREF, "") ?: ""))
        }

        // The store is opened only once; if opening fails, start returns before router is set, so
        // a later start call can try again.
        if (db == null) {
            db = try {
                Db(c.applicationContext).writableDatabase
            } catch (e: SQLiteException) {
                DebugTools.log("store: can't open: $e")
                storeProblem = StoreTooNew.words(e)
                notifyUi()
                return
            }
        }
        storeProblem = null
        loadGone()
        sealPlainClocks()

        // One-time migration: existing groups count as founded, and old intro times are dropped.
        if (!prefs.getBoolean("v06", false)) {
            val inDevice = if (hadA)
                (listOfNotNull(Groups.current(c)) + Groups.others(c)).map { it.code }.toSet()
            else emptySet()
            Groups.setFounded(c, Groups.founded(c) + inDevice)
            // The lambda apply is Kotlin's scope function running on the editor; only the trailing
            // apply() writes the changes.
            prefs.edit()
                .putBoolean("v06", true)
                .apply {
                    for (k in prefs.all.keys.filter { it.startsWith("introAt.") }) remove(k)
                }
                .apply()
        }

        publicKeys = keys("blackout-public")
        val keys = keys(code)
        activeCode = code
        active = keys

        val loaded = scan()
        synchronized(messages) {
            apply(loaded)
        }

        val f = FromRelays(prefs.getString("fromRelays", "") ?: "")
        fromRelays = f
        // Stop can land while the store was loading; returning here leaves router null and starts
        // no links.
        if (stopped) return

        val doneEarly = MeshRouter(
            send = ::send,
            deliver = ::deliver,
            chunk = 98,
            spreadMs = 3000,
            isRelayKey = NostrLink.Companion::isRelayKey,
            onDropped = ::onDropped
        )
        // Packets first heard from a relay are marked as coming over nostr.
        doneEarly.restore(loaded.recent, loaded.seen) { key -> if (f.contains(key)) "nostr" else "" }
        // Published only after restore, so anyone reading router sees the recent and seen packets
        // already loaded.
        router = doneEarly
        if (prefs.getBoolean("wifiNetwork", true)) setWifi(true)
        if (prefs.getBoolean("internet", true)) setInternet(true)
        notifyUi()
        io.execute { savedGroupsChanged(code) }

        hourly()
    }

    /** Runs the periodic checks on the io thread once an hour. */
    private fun hourly() {
        // The work runs on the single io thread and the next run is posted from main, so hourly
        // passes never overlap each other or other io work.
        main.postDelayed({
            io.execute {
                weeklyCheck()
                compact()
                quietPassNow()
            }
            hourly()
        }, 60 * 60_000L)
    }

    /** Compacts the store on the io thread. */
    fun cleanUp() {
        io.execute { compact() }
    }

    /**
     * For every chat: a rekey when one is due, then any pending removals, leaves and left-out answers.
     */
    fun weeklyCheck() {
        if (stopped) return
        for (k in listOfNotNull(active) + others) {
            rekeyIfDue(k)
            finishRemovals(k)
            finishLeaves(k)
            answerLeftOut(k)
        }
    }

    /** Makes a new key epoch when the weekly one is due; marks the chat rejoining if it was overdue. */
    private fun rekeyIfDue(k: Keys) {
        val era = k.ring.currentOrNull() ?: return
        val now = clock()
        if (k.isPublic || k.removed || !Keyring.weeklyDue(era.since, now, k.weeklyDelay)) return
        // Worked out before makeRekey, which may start a new era and change what counts as
        // overdue.
        val behind = Keyring.overdue(era.since, now)
        // Rejoining is marked only when a rekey was actually made and the old era was overdue.
        if (makeRekey(k, emptyList(), null) && behind) {
            setRejoining(k, System.currentTimeMillis())
        }
    }

    private fun clock(): Long = System.currentTimeMillis()

    /** Records when the chat started rejoining, and keeps it in the prefs. */
    private fun setRejoining(k: Keys, since: Long) {
        // Skips the pref write and UI refresh when nothing changed.
        if (k.rejoiningSince == since) return
        k.rejoiningSince = since
        app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)?.edit()?.putLong("rejoining." + k.id, since)?.apply()
        notifyUi()
    }

    /** Router key for a packet id; ids longer than 16 characters already are one, shorter ones are looked up in the store. */
    internal fun packetKey(id: String): String? {
        // Ids of 16 characters or fewer are looked up; the result is null when the packet isn't
        // stored, the store isn't open, or the read fails.
        if (id.length <= 16) {
            return try {
                db?.rawQuery("SELECT ts, cipher FROM p WHERE id = ?", arrayOf(id))?.use { c ->
                    if (c.moveToNext()) MeshRouter.key(Packet(id, c.getLong(0), 1, c.getBlob(1))) else null
                }
            } catch (e: RuntimeException) {
                DebugTools.log("store: can't read a packet: $e")
                null
            }
        }
        return id
    }

    /** Turns the Nostr link on or off; Tor is stopped when the link won't use it. */
    @Synchronized
    fun setInternet(on: Boolean) {
        if (stopped) return
        val p = app ?: return
        val pr = p.getSharedPreferences("mesh", Context.MODE_PRIVATE)
        pr.edit().putBoolean("internet", on).apply()
        // The old link is always stopped first, so at most one Nostr link runs and calling this
        // with true restarts it.
        nostr?.stop()
        nostr = null
        // Tor is used only when it is enabled and no debug relays are set.
        val onTor = Tor.enabled(p) && DebugTools.relays(p) == null
        if (on) {
            val nl = NostrLink(
                p, { router }, ::internetUp,
                ::internetDown, onTor, ::internetProblem,
                ::fromInternet, fromRelays
            )
            nl.start()
            nostr = nl
        }
        // Tor is stopped on the main thread whenever the link is off or won't use it.
        if (!on || !onTor) main.post { Tor.stop(p) }
        notifyUi()
    }

    /** Switches Tor and restarts the Nostr link if it is running. */
    @Synchronized
    fun setTor(on: Boolean) {
        if (stopped) return
        val p = app ?: return
        Tor.setEnabled(p, on)
        OfflineMap.torChanged(on)
        if (nostr != null) {
            // Restarting the link makes it pick up the new Tor setting; this also stores internet
            // as on.
            setInternet(true)
        } else {
            notifyUi()
        }
    }
}
