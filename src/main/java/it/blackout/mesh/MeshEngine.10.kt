package it.blackout.mesh

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import java.util.concurrent.Executors

object MeshEngine {

    private val messages = ArrayList<Message>()

    private var index = HashMap<String, StoreCap.Entry>()
    private var indexBytes = 0L
    private var doorCount = 0
    private var doorBytes = 0L

    private val io = Executors.newSingleThreadExecutor()

    private val kept = HashMap<String, KeepLess.Held>()

    private lateinit var gone: GoneList

    // Lock for the id sets below.
    private val ids = Any()

    private lateinit var receiptIds: RecentIds
    private val mine = HashSet<String>()
    private val myReceipts = HashSet<String>()
    private lateinit var handedOff: RecentIds
    private val handedOffOver = HashMap<String, String>()

    @Volatile private var allKeys = false
    @Volatile private var stopped = false
    private var app: Context? = null
    private var db: SQLiteDatabase? = null
    private var lora: LoraLink? = null
    private var meshcore: MeshCoreLink? = null
    @Volatile private var nostr: NostrLink? = null
    @Volatile private var wifi: WifiLink? = null
    private var sender: ((String, Packet) -> Unit)? = null
    @Volatile private var router: MeshRouter? = null

    private lateinit var name: String


    /** The held packets that high-risk mode lets go of now, recorded as gone first. */
    private fun keepLessNow(): Set<String> {
        val ctx = app ?: return emptySet()
        if (!HighRisk.on(ctx)) return emptySet()
        val due = KeepLess.due(kept, clock())
        if (due.isEmpty()) return emptySet()
        // Recorded as gone before the caller drops them.
        putGone(due)
        return due.toHashSet()
    }


    /**
     * Records the due packets as gone, in memory and in table g, and
     * trims what the gone list pushed out.
     */
    private fun putGone(due: Collection<String>) {
        // Due ids with no held record or no packet key are skipped.
        val dropped = due.mapNotNull { k ->
            val held = kept[k] ?: return@mapNotNull null
            val key = packetKey(k) ?: return@mapNotNull null
            GoneList.Entry(key, held.ts, held.group)
        }
        val evicted = gone.add(dropped)
        try {
            db?.let { d ->
                d.beginTransaction()
                try {
                    for (e in dropped) {
                        d.insertWithOnConflict("g", null, ContentValues().apply {
                            put("key", e.key); put("ts", e.ts); put("grp", e.group)
                        }, SQLiteDatabase.CONFLICT_REPLACE)
                    }
                    d.setTransactionSuccessful()
                } finally { d.endTransaction() }
            }
        } catch (e: SQLiteException) { DebugTools.log("store: can't save the gone list: $e") }
        // Evicted keys are deleted even if saving the new entries failed.
        forgetGone(evicted)
    }

    /** Deletes these keys from table g, 500 at a time. */
    private fun forgetGone(keys: List<String>) {
        if (keys.isEmpty()) return
        try {
            for (chunk in keys.chunked(500)) {
                db?.delete("g", "key IN (${chunk.joinToString(",") { "?" }})", chunk.toTypedArray())
            }
        } catch (e: SQLiteException) { DebugTools.log("store: can't trim the gone list: $e") }
    }

    /**
     * Loads the gone list from table g, then trims what was pushed out
     * or has expired.
     */
    private fun loadGone() {
        synchronized(messages) {
        try {
            val loaded = ArrayList<GoneList.Entry>()
            db?.rawQuery("SELECT key,ts,grp FROM g", null)?.use { c ->
                while (c.moveToNext()) loaded.add(GoneList.Entry(c.getString(0), c.getLong(1), c.getString(2)))
            }
            // Entries pushed out by the reload or already expired by wall-clock time are deleted
            // from table g.
            forgetGone(gone.add(loaded) + gone.expire(System.currentTimeMillis()))
        } catch (e: SQLiteException) { DebugTools.log("store: can't read the gone list: $e") }
        }
    }

    /** Drops, on the io thread, the stored packets that are no longer kept. */
    fun keepLess() { io.execute {
        // Does nothing until all keys are loaded, or after stopping.
        if (!allKeys || stopped) return@execute
        val n = synchronized(messages) { keepLessNow().also { due ->
            forgetStored(due, known = due)
        }.size }
        if (n > 0) { DebugTools.log("keeps less: removed $n packets"); notifyUi() }
    } }

    /**
     * Ids of the history copies that go with the expired epochs of their
     * group. Without the history key nothing is found.
     */
    private fun copiesOf(expired: Map<String, Pair<List<Keyring.Epoch>, List<Keyring.Epoch>>>): List<String> {
        if (expired.isEmpty()) return emptyList()
        val db = db ?: return emptyList()
        val key = getHistoryKey() ?: return emptyList()
        val out = ArrayList<String>()
        // Any failure ends the scan and returns the ids found so far.
        runCatching { db.rawQuery("SELECT id,data FROM h", null).use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0)
                // Copies that don't open with this key are skipped.
                val m = History.open(key, id, c.getBlob(1)) ?: continue
                val held = expired[m.group] ?: continue
                if (History.goesWith(m, held.first, held.second)) out.add(id)
            }
        } }
        return out
    }

    // Set once a compaction has been queued.
    @Volatile private var compacting = false

    /** Queues a compaction once the store or the door share is over its cap. */
    private fun compactIfFull() {
        if (compacting || !allKeys) return
        val full = synchronized(messages) {
            // Full once bytes exceed 46137344 (44 MiB), entries exceed 21000, or the door share is
            // over its cap.
            !(indexBytes <= 46137344L && index.size <= 21000 &&
                !StoreCap.doorFull(doorCount, doorBytes))
        }
        if (!full) return
        // Set before queueing, so repeated calls queue one compaction. Nothing here clears it.
        compacting = true
        io.execute { compact() }
    }


    /** Deletes the history copies with these ids. */
    private fun deleteCopies(ids: List<String>) {
        val db = db ?: return
        try {
            for (c in ids.chunked(500)) {
                val args = c.toTypedArray()
                val ph = c.joinToString(",") { "?" }
                db.delete("h", "id IN ($ph)", args)
            }
        } catch (e: SQLiteException) { DebugTools.log("store: can't delete copies: $e") }
    }

    private fun delete(ids: List<String>) {
        val db = db ?: return
        // The packet row and its history copy are deleted in one transaction, so neither outlives
        // the other.
        db.beginTransaction()
        try {
            // Chunks of 500 keep each statement's bound parameters under SQLite's limit.
            for (id in ids.chunked(500)) {
                val args = id.toTypedArray()
                db.delete("p", "id IN (${id.joinToString(",") { "?" }})", args)
                db.delete("h", "id IN (${id.joinToString(",") { "?" }})", args)
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Stores a packet and indexes it. A packet whose id is already taken
     * is stored under its StoreCap name instead.
     */
    private fun save(p: Packet, kind: StoreCap.Kind, at: Long = clock()): String {
        var id = p.id
        // A taken id means another packet already holds it, so this copy goes under the StoreCap
        // name.
        if (index.containsKey(p.id)) {
            id = StoreCap.name(p, false)
            // The StoreCap name equals the original's packet key, so the existing entry stands for
            // this copy and the original id is returned.
            if (packetKey(p.id) == id) return p.id
            // Already stored under the StoreCap name, so nothing is inserted twice.
            if (index.containsKey(id)) return id
        }
        try {
            db?.insertWithOnConflict("p", null, ContentValues().apply {
                put("id", id); put("ts", p.ts); put("ttl", p.ttl); put("cipher", p.cipher); put("at", at)
            }, SQLiteDatabase.CONFLICT_IGNORE)
        } catch (e: SQLiteException) {
            DebugTools.log("store: can't save a packet: $e")
            // On failure nothing is indexed, so the index and byte counters stay as they were.
            return id
        }
        // Counted size is the cipher plus 18, e.g. a 100-byte cipher counts as 118 bytes.
        val entry = StoreCap.Entry(id, p.ts, p.cipher.size + 18, kind)
        index[id] = entry
        indexBytes += entry.size
        if (kind == StoreCap.Kind.DOOR) {
            doorCount++
            doorBytes += entry.size
        }
        return id
    }

    /** Raises the stored ttl when this copy of the packet carries a higher one. */
    internal fun onRaised(p: Packet) {
        // Matches either the packet's own id or its router key, since save can store a packet
        // under another name. The ttl and cipher checks mean only a higher ttl for the same
        // content is written.
        try { db?.execSQL("UPDATE p SET ttl = ? WHERE (id = ? OR id = ?) AND ts = ? AND ttl < ? AND cipher = ?",
            arrayOf(p.ttl, p.id, MeshRouter.key(p), p.ts, p.ttl, p.cipher)) }
        catch (e: SQLiteException) { DebugTools.log("store: can't raise a ttl: $e") }
    }

    /**
     * Hands a packet to the link that owns the peer, then records the
     * hand-off.
     */
    internal fun route(peer: String, p: Packet) {
        // Radio links skip packets whose key is among the receipt ids.
        val seen = when (peer) {
            "lora", "meshcore" -> synchronized(ids) { receiptIds.contains(MeshRouter.key(p)) }
            else -> false
        }
        if (seen) return
        // Only radio and Nostr peers look up a source. For the rest it stays null, so ours is
        // false.
        val source = if (peer == "lora" || peer == "meshcore" || NostrLink.owns(peer)) router?.source(p) else null
        // An empty source means our own origin: then our messages and receipts count as ours.
        val ours = source == "" && synchronized(ids) {
            p.id in mine || p.id in myReceipts
        }
        when {
            WifiLinks.owns(peer) -> wifi?.links?.send(peer, p)
            // Nostr returns here, so it never records a hand-off.
            NostrLink.owns(peer) -> { nostr?.send(p, ours, source ?: ""); return }
            peer == "lora" -> { val l = lora ?: return; l.offer(p, ours) }
            peer == "meshcore" -> { val l = meshcore ?: return; l.offer(p, ours) }
            else -> { val send = sender ?: return; send(peer, p) }
        }
        // Radio links count as a hand-off only when the packet fits their protocol.
        val objCheck = !(peer == "lora" || peer == "meshcore") ||
            (if (peer == "lora") Meshtastic.fits(p) else MeshCore.fits(p))
        if (objCheck) {
            markHandedOff(p.id, Journey.Link.ofPeer(peer))
            // A receipt need not be in mine, where markHandedOff would return early, so its clock
            // starts here. For an id in both sets, the second call finds at already set and does
            // nothing.
            if (synchronized(ids) { p.id in myReceipts }) handedOffNow(p.id)
        }
    }

    /**
     * Notes that one of our own ids left over a link, and saves the
     * hand-off list to the preferences.
     */
    private fun markHandedOff(id: String, link: Journey.Link? = null) {
        val s = synchronized(ids) {
            // Only our own ids, and only the first time. The return leaves markHandedOff
            // altogether.
            if (id !in mine || !handedOff.add(id)) return
            if (link != null) Journey.Left(link, System.currentTimeMillis()).saved
                ?.let { handedOffOver[id] = it }
            // Keep only the entries whose ids are still remembered.
            if (handedOffOver.size > handedOff.size) handedOffOver.keys.retainAll(
                handedOff.toList().toSet()
            )
            // Snapshot taken under the lock. The preferences are written after it is released.
            handedOff.toList() to saveOver(handedOffOver)
        }
        // Called after the ids lock is released, so this path never holds the ids and messages
        // locks together.
        handedOffNow(id)
        app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)?.edit()
            ?.putString("handedOff", s.first.joinToString(","))
            ?.putString("handedOffOver", s.second)
            ?.apply()
        notifyUi()
    }

    /** Writes the map as comma-separated id=value pairs. */
    private fun saveOver(m: Map<String, String>) =
        m.entries.joinToString(",") { "${it.key}=${it.value}" }

    /** Reads back what saveOver wrote, keeping only values that parse. */
    private fun parseOver(s: String): Map<String, String> = s.split(',')
        .mapNotNull { e -> e.indexOf('=').takeIf { it > 0 }?.let {
            // Splits at the first '=', so a value may contain '='. An empty id is dropped.
            e.substring(0, it) to e.substring(it + 1)
        }?.takeIf { Journey.Left.parse(it.second) != null } }
        .toMap()

    /**
     * Starts the clock of a held packet that was waiting for its
     * hand-off (at == -1).
     */
    private fun handedOffNow(id: String) { synchronized(messages) {
        val held = kept[id] ?: return
        if (held.at != -1L) return
        val at = clock()
        kept[id] = KeepLess.Held(at, held.ts, held.group)
        // The at = -1 guard leaves a row whose clock has already started untouched.
        try { db?.execSQL("UPDATE p SET at = ? WHERE id = ? AND at = ?", arrayOf(at, id, -1L)) }
        catch (e: SQLiteException) { DebugTools.log("store: can't note a hand-off: $e") }
        // Mark the packet's group as due soon.
        val g = groupsHeld().firstOrNull { it.id == held.group } ?: return
        dueSoon(g)
    } }

}
