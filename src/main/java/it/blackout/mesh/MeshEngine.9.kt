package it.blackout.mesh

import android.content.Context
import android.database.sqlite.SQLiteDatabase

object MeshEngine {
@Volatile private var allKeys = false
private var app: Context? = null
@Volatile private var compacting = false
private var db: SQLiteDatabase? = null
private var doorBytes = 0L
private var doorCount = 0
private var indexBytes = 0L
@Volatile private var stopped = false
private val unchecked = KeyWait<Keys, Pending>()
private val keyCache = HashMap<String, Keys>()
private val messages = ArrayList<Message>()
private val messageIds = HashSet<String>()
private val shownAs = HashMap<String, String>()
private var deliveries = Deliveries()
private var reactions = Reactions()
private var index = HashMap<String, StoreCap.Entry>()
private val kept = HashMap<String, KeepLess.Held>()
private val gone = GoneList()
private val ids = Any()
private val receiptIds = RecentIds()
private val mine = HashSet<String>()
private val myReceipts = HashSet<String>()
private var handedOff = RecentIds()
private var deviceId: String? = null

private class Door(val code: String) {
    val crypto = GroupCrypto(code)
    val receipts = crypto.receipts()
    val intros = crypto.intros()
    val rekeys = crypto.rekeys()
    val id = crypto.groupId()
}

private fun apply(l: Loaded) {
    if (l.future.isNotEmpty()) {
        DebugTools.log("store: ${l.future.size} packets dated ahead of this phone's clock stay stored")
    }
    synchronized(ids) {
        mine.addAll(l.own)
        myReceipts.addAll(l.ownReceipts)
        l.receiptIds.forEach { receiptIds.add(it) }
    }
    val added = HashSet<String>()
    for (m in l.messages) {
        // A message whose mark is already shown under another id is skipped.
        val key = l.marks[m.id]
        if (key != null && shownAs[key] != null && shownAs[key] != m.id) continue
        if (messageIds.add(m.id)) { messages.add(m); added += m.id }
        if (key != null) shownAs[key] = m.id
    }
    // Messages come from disk in no particular order.
    if (added.isNotEmpty()) messages.sortBy { it.ts }
    for ((id, ts) in l.sent) deliveries.sent(id, ts)
    for ((id, delivery) in l.receipts) deliveries.add(id, delivery)
    for ((key, entry, row) in l.reacted) {
        // An existing mapping for a row is kept. A reaction does not replace it.
        if (!shownAs.containsKey(row)) shownAs[row] = key
        if (entry != null) reactions.add(key, entry)
    }
    for (p in l.pending) {
        if (p.receipt != null || p.reaction != null) {
            unchecked.receipt(p.o.key, p.k, p.o.message.sender, p)
        } else {
            val id = p.row ?: p.o.message.id
            // Whether this message was newly shown in this load.
            unchecked.message(p.o.key, p.k, p.o.message.sender, id, added.contains(id), p)
        }
    }

    index.putAll(l.index)
    kept.putAll(l.kept)
    // Held packets with at == -1 that were handed off are handled now.
    val handed = l.kept.filter { it.value.at == -1L && synchronized(ids) { handedOff.contains(it.key) } }
    for (gid in handed.keys) handedOffNow(gid)
    // The totals are worked out again over the whole index, not only the loaded entries.
    indexBytes = index.values.sumOf { it.size.toLong() }
    val doors = index.values.filter { it.kind == StoreCap.Kind.DOOR }
    doorCount = doors.size
    doorBytes = doors.sumOf { it.size.toLong() }
}

/**
 * Expires old epochs, rotates keys that are due, and drops timed-out, old and over-limit
 * packets from the store.
 */
private fun compact() {
    // Compaction runs only once all keys are loaded and the engine has not stopped.
    if (!allKeys || stopped) return
    val now = System.currentTimeMillis()
    // Removing an epoch makes its messages unreadable, so the ring is saved before the database
    // is touched.
    val expired = HashMap<String, Pair<List<Keyring.Epoch>, List<Keyring.Epoch>>>()
    // The keys are copied under the lock, so saving rings does not happen while keyCache is
    // locked.
    for (k in synchronized(keyCache) { keyCache.values.toList() }) {
        // Keys are rotated only for removed groups that aren't public.
        if (k.removed && !k.isPublic) k.encs.rotateIfDue(clock())
        val expiredEpochs = k.ring.expire(now)
        if (expiredEpochs.isNotEmpty()) {
            saveRing(k)
            // Doors that no remaining epoch came through are dropped.
            k.oldDoors = k.oldDoors.filter { d -> k.ring.all().any { it.via == d.code } }
            expired[k.id] = expiredEpochs to k.ring.all()
        }
    }
    val due = copiesOf(expired)
    val clock = clock()
    // When each group's disappearing messages are due
    val timers = HashMap<String, Long>()
    for (k in groupsHeld()) {
        observeTimer(k, clock)
        val at = k.watch.deletes(clock) ?: continue
        timers[k.id] = at
    }
    // Messages that are gone while their packets are still carried
    val carried = HashSet<String>()
    val removed = synchronized(messages) {
        // Unreadable packets and doors older than seven days go.
        val cutoff = System.currentTimeMillis() - 604800000L
        val gids = index.values.filter {
            (it.kind == StoreCap.Kind.UNREADABLE || it.kind == StoreCap.Kind.DOOR) && it.ts < cutoff
        }.mapTo(LinkedHashSet()) { it.id }
        gids += due
        val expired = HashSet<String>()
        val runByHand = keepLessNow()
        gids += runByHand
        expired += runByHand
        val (timerNow, reopens) = timerNow(timers, gids, clock)
        gids += timerNow
        expired += timerNow
        expired += reopens
        carried += reopens
        forgetGone(gone.expire(now))
        // At most 2,000 public packets.
        val public = index.values.filter { it.kind == StoreCap.Kind.PUBLIC }
        if (public.size > 2000) {
            val byId = messages.filter { it.public }.associateBy { it.id }
            val receipted = synchronized(ids) { public.filter { it.id in myReceipts }.mapTo(HashSet()) { it.id } }
            val held = public.map { entry ->
                val item = byId[entry.id]
                val sort = when {
                    item == null -> "introductions"
                    item.verified -> item.sender.removePrefix("web-")
                    else -> "not verified"
                }
                // Whether we sent it ourselves
                val own = if (item == null) entry.id in receipted else item.sender == deviceId
                StoreCap.Held(entry.id, entry.ts, sort, own)
            }
            gids += StoreCap.everyone(held, 2000)
        }
        // Ids whose packets are dropped anyway are removed from carried, so nothing is deleted
        // twice.
        carried -= gids
        forgetStored(carried, packets = false, listed = expired)
        // Overflow is judged only on entries not already picked, so packets marked for removal
        // don't count against the limit twice.
        gids += StoreCap.overflow(index.values.filter { it.id !in gids })
        forgetStored(gids, listed = expired)
        gids.size
    }
    compacting = false
    if (carried.isNotEmpty()) {
        DebugTools.log("timer: ${carried.size} message(s) gone, their packets still carried")
        notifyUi()
    }
    if (removed > 0) DebugTools.log("store: removed $removed packets")
    if (removed > 0) notifyUi()
    scheduleDue()
}

private fun timerNow(
    timers: Map<String, Long>,
    skip: Set<String>,
    now: Long
): Pair<Set<String>, Set<String>> {
    if (timers.isEmpty()) return emptySet<String>() to emptySet()
    val due = ArrayList<String>()
    for ((group, seconds) in timers) {
        // Ids already picked for removal are skipped, so they are not counted as due a second
        // time.
        val held = kept.filterKeys { it !in skip && kept[it]!!.group == group }
        due += Disappear.due(held.mapValues { it.value.at }, seconds, now)
    }
    if (due.isEmpty()) return emptySet<String>() to emptySet()
    // Messages whose packets are still carried lose only their copies; the rest lose their
    // packets too.
    val openable = ArrayList<String>()
    val reopens = ArrayList<String>()
    for (gid in due) {
        if (Disappear.carries(stillOpens(gid))) openable += gid else reopens += gid
    }
    // Every due id goes on the gone list, whether or not its packet still opens.
    putGone(due)
    // The first set holds ids whose packets no longer open and are deleted outright; the second
    // holds ids whose packets still open and lose only their copies. In compact these become
    // timerNow and reopens.
    return reopens.toHashSet() to openable.toHashSet()
}

/** Reads a packet from disk the way the store does, then whether it still opens. */
private fun stillOpens(gid: String): Boolean = try {
    // Without a database, or without a row for gid, the packet counts as not opening.
    val db = db ?: return false
    db.rawQuery("SELECT ts, ttl, cipher FROM p WHERE id = ?", arrayOf(gid))?.use { cur ->
        cur.moveToNext() &&
            see(MeshRouter.clamp(Packet(StoreCap.packetId(gid), cur.getLong(0), cur.getInt(1), cur.getBlob(2)))) != null
    } ?: false
} catch (e: RuntimeException) {
    DebugTools.log("store: can't read a packet: $e")
    false
}

/**
 * Removes items from the store and from memory. With [packets] false only the copies are
 * deleted and the stored packet is kept as unreadable.
 */
private fun forgetStored(drop: Collection<String>, packets: Boolean = true, listed: Set<String> = emptySet()) {
    if (drop.isEmpty()) return
    val deleted = drop.toList()
    if (packets) delete(deleted) else deleteCopies(drop.toList())
    for (gid in drop) {
        kept.remove(gid)
        if (packets) {
            // The byte and door totals drop only when an entry was really in the index, so they
            // stay equal to sums over the index.
            index.remove(gid)?.let { old ->
                indexBytes -= old.size
                if (old.kind == StoreCap.Kind.DOOR) { doorCount--; doorBytes -= old.size }
            }
        } else {
            // The packet stays stored but can no longer be read here.
            index[gid]?.let {
                // The id, ts and size are kept, so indexBytes stays correct while the entry is
                // marked unreadable.
                index[gid] = StoreCap.Entry(it.id, it.ts, it.size, StoreCap.Kind.UNREADABLE)
            }
        }
    }
    val gone = drop.toHashSet()
    messages.removeAll { it.id in gone }
    messageIds.removeAll(gone)
    shownAs.values.removeAll(gone)
    val waited = unchecked.forget(gone)
    deliveries.forget(gone)
    val closed = HashSet<Keys>()
    // Listed rows that were still waiting give up their message keys.
    for (p in waited) if (p.row != null && p.row in listed) p.item.o.leaf?.let { it.forget(); closed += p.item.k }
    // Keys are saved once for each Keys that lost a message key.
    for (k in closed) saveMessageKeys(k)
    reactions.forget(gone)
    app?.let { Notifier.forget(it, gone) }
}

}
