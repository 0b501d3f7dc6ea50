package it.blackout.mesh

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.Looper

object MeshEngine {

    /** Offset added to the wall clock for the quiet clocks; see [quietNow]. */
    @Volatile var quietAhead = 0L

    @Volatile private var router: MeshRouter? = null

    private var db: SQLiteDatabase? = null
    fun quietNow(): Long = System.currentTimeMillis() + quietAhead

    private var app: Context? = null
    private var ble: BleLink? = null
    private var lora: LoraLink? = null
    private var meshcore: MeshCoreLink? = null
    private var listener: (() -> Unit)? = null
    private var onIncoming: ((Message) -> Unit)? = null
    private var sender: ((String, Packet) -> Unit)? = null
    private val main = Handler(Looper.getMainLooper())

    private val keyCache = HashMap<String, Keys>()
    @Volatile private var others: List<Keys> = emptyList()
    @Volatile private var active: Keys? = null
    private var publicKeys: Keys? = null

    @Volatile var activeCode: String = ""
    private val messages = ArrayList<Message>()
    private val messageIds = HashSet<String>()
    private val shownAs = HashMap<String, String>()

    private lateinit var deliveries: Deliveries
    private lateinit var reactions: Reactions
    /** Message id → its StoreCap entry. */
    private lateinit var index: HashMap<String, StoreCap.Entry>

    private val kept = HashMap<String, KeepLess.Held>()

    /** Lock for [handedOff]. */
    private val ids = Any()

    /** Ids of our messages already handed to a link; guarded by [ids]. */
    private lateinit var handedOff: RecentIds
    @Volatile private var nearbyNodes: () -> Set<String> = { emptySet() }

    /** Which nodes are on our Bluetooth links. */
    fun bluetoothNodes(): Set<String> = nearbyNodes() + (ble?.nodes() ?: emptySet())

    /** Every node on a Bluetooth or Wi-Fi link. */
    fun linkedNodes(): Set<String> =
        nearbyNodes() + (ble?.nodes() ?: emptySet()) + (wifi?.links?.nodes() ?: emptySet())

    /** Where one of our own messages stands: delivered, sent, or waiting. */
    fun delivery(m: Message): Delivery? {
        if (m.sender != deviceId) return null
        if (!m.public) synchronized(messages) { deliveries.readers(m.id) }
            .takeIf { it.isNotEmpty() }?.let { return Delivery.Delivered(it) }
        if (synchronized(ids) { handedOff.contains(m.id) }) return Delivery.Sent

        return if (m.ts >= startedAt) Delivery.Waiting else null
    }
    private val pendingAcks = ArrayList<Triple<String, Keys, Journey.Note>>()
    private var deviceId: String? = null

    @Volatile private var stopped = false
    @Volatile private var nostr: NostrLink? = null
    @Volatile private var wifi: WifiLink? = null

    /** When this run started; older messages of ours are never shown as waiting. */
    private var startedAt = 0L

    /** Receives the groups' quiet clocks to arm; disarmed on [halt]. */
    @Volatile var quietOut: QuietOut? = null

    /** Stops every link and forgets the loaded groups and messages; [closeStore] also closes the store. */
    fun halt(closeStore: Boolean) {
        stopped = true
        main.removeCallbacksAndMessages(null)
        pendingAcks.clear()
        runCatching { quietOut?.arm(emptyList()) }
        listener = null
        onIncoming = null
        sender = null
        router = null
        runCatching { nostr?.stop() }
        nostr = null
        runCatching { wifi?.stop() }
        wifi = null
        app?.let { runCatching { Tor.stop(it) } }
        synchronized(messages) {
            if (closeStore) runCatching { db?.close() }
            db = null
            messages.clear()
            messageIds.clear()
            shownAs.clear()
            index.clear()
            kept.clear()
            deliveries = Deliveries()
            reactions = Reactions()
        }
        synchronized(keyCache) { keyCache.clear() }
        active = null
        others = emptyList()
        publicKeys = null
        activeCode = ""
        lora = null
        meshcore = null
        ble = null
        nearbyNodes = { emptySet() }
    }

    fun stopping() {
        stopped = true
    }

    /** Tells the screen, on the main thread, that something changed. */
    fun notifyUi(): Boolean = main.post { listener?.invoke() }

    private fun highRiskNow(): Boolean =
        app?.let { HighRisk.on(it) } == true


    /* ===================
     *  QUIET CLOCKS
     * =================== */

    /** Reads and opens the clocks one group keeps, if any are stored. */
    private fun loadQuiet(k: Keys) {
        if (k.isPublic) return
        val taken = try {
            val d = db ?: return
            d.rawQuery("SELECT data, box FROM q WHERE grp = ?", arrayOf(k.id))?.use {
                if (it.moveToNext()) quietRow(k.id, it.getString(0), it.getBlob(1)) else null
            }
        } catch (e: SQLiteException) { DebugTools.log("store: can't read the clocks: $e"); null } ?: return
        val book = QuietBook.parse(taken)
        synchronized(k.quietBook) {
            k.quietBook.clocks.putAll(book.clocks)
            k.quietBook.checkIns.putAll(book.checkIns)
            k.quietBook.posted.putAll(book.posted)
        }
    }

    /**
     * What a row holds: the sealed column, opened under the history key, or the plain column.
     * Null when the sealed clocks don't open or the row holds neither.
     */
    private fun quietRow(group: String, data: String?, box: ByteArray?): List<String>? {
        if (box != null) {
            return getHistoryKey()?.let { QuietSeal.open(it, group, box) }.also {
                if (it == null) DebugTools.log("store: a group's clocks don't open")
            }
        }
        return data?.split(*charArrayOf())?.filter { it.isNotEmpty() }
    }

    /** Seal the clocks kept in the old plain column, and clear it. */
    internal fun sealPlainClocks() {
        val d = db ?: return
        val rows = ArrayList<Pair<String, String>>()
        try {
            d.rawQuery("SELECT grp, data FROM q WHERE box IS NULL AND data IS NOT NULL", null).use {
                while (it.moveToNext()) rows.add(it.getString(0) to it.getString(1))
            }
        } catch (e: SQLiteException) { DebugTools.log("store: can't read the clocks: $e"); return }
        if (rows.isEmpty() || getHistoryKey() == null) return
        runCatching { d.rawQuery("PRAGMA secure_delete = ON", null).use { it.moveToNext() } }
        rows.forEach { (group, data) -> saveQuiet(group, data.split(*charArrayOf()).filter { it.isNotEmpty() }) }
        runCatching { d.rawQuery("PRAGMA secure_delete = OFF", null).use { it.moveToNext() } }
        DebugTools.log("store: ${rows.size} group(s) of clocks sealed")
    }

    /** Whether any stored clocks are already behind the key. */
    private fun quietSealed(d: SQLiteDatabase): Boolean = try {
        d.rawQuery("SELECT 1 FROM q WHERE box IS NOT NULL LIMIT 1", null).use { it.moveToNext() }
    } catch (e: SQLiteException) { false }

    /** Every group's stored clocks; null when they can't be read. */
    private fun quietBooks(d: SQLiteDatabase): Map<String, QuietBook>? {
        val out = HashMap<String, QuietBook>()
        try {
            d.rawQuery("SELECT grp, data, box FROM q", null).use {
                while (it.moveToNext()) {
                    val group = it.getString(0)
                    quietRow(group, it.getString(1), it.getBlob(2))?.let { taken ->
                        out[group] = QuietBook.parse(taken)
                    }
                }
            }
        } catch (e: SQLiteException) { DebugTools.log("quiet: can't read the clocks: $e"); return null }
        return out
    }

    /** A copy of a group's clocks, taken under the book's lock. */
    private fun quietOf(k: Keys): QuietBook = synchronized(k.quietBook) { k.quietBook.copy() }

    /** One atomic move on a group's clocks, under the book's own lock; a change is saved
     *  unless the engine has stopped. */
    private fun changeQuiet(k: Keys, change: QuietBook.() -> Boolean): Boolean =
        synchronized(k.quietBook) {
            if (!change(k.quietBook)) return false
            if (!stopped) saveQuiet(k.id, k.quietBook.saved)
            true
        }

    /** Keep one group's clocks behind the key; no clocks deletes the row. */
    private fun saveQuiet(group: String, saved: List<String>) {
        try {
            if (saved.isEmpty()) db?.delete("", "", arrayOf(group)) else {
                val key = getHistoryKey()
                if (key == null) { DebugTools.log("store: no key for the clocks, not saved"); return }
                db?.let {
                    val values = ContentValues()
                    values.put("", group)
                    values.put("box", QuietSeal.seal(key, group, saved))
                    it.insertWithOnConflict("", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
        } catch (e: SQLiteException) { DebugTools.log("store: can't save the clocks: $e") }
    }

    /** A group message that may set a quiet clock or check in; applied only when it counts. */
    private fun quietSaw(k: Keys, o: GroupCrypto.Opened, checked: Boolean?) {
        if (stopped || k.isPublic) return
        val effect = QuietClock.effect(o.message) ?: return
        val sender = o.message.sender
        if (!QuietClock.counts(sender, checked, o.opener, k.ring, leavingOf(k).hides(sender, o.message.ts))) return
        val target = About.Target.of(o)
        quietApply(k, sender, target.id, target.mark, o.message.ts, effect, o.message.text)
    }

    /** Takes a clock or a check-in into the group's book and, if it changed, tells the screens. */
    private fun quietApply(k: Keys, sender: String, id: String, mark: String, ts: Long, effect: QuietClock.Effect, text: String) {
        if (stopped || k.isPublic) return
        val now = quietNow()
        val risk = highRiskNow()
        if (!changeQuiet(k) {
                when (effect) {
                    is QuietClock.Effect.Clock ->
                        take(sender, id, mark, ts, effect.deadline, QuietClock.spot(text), now, risk)
                    QuietClock.Effect.CheckIn -> checkIn(sender, ts, now, risk)
                }
            }) return
        val what = if (effect is QuietClock.Effect.Clock) {
            if (effect.deadline == 0L) "a stop" else "a clock"
        } else "a check-in"
        DebugTools.log("quiet: $what taken${if (sender == k.me) " (this phone's)" else ""}")
        quietChanged()
    }
}
