package it.blackout.mesh

import android.database.sqlite.SQLiteDatabase

object MeshEngine {

    private var db: SQLiteDatabase? = null
    private val messages = ArrayList<Message>()
    private val gone = GoneList()
    private val ids = Any()
    private var handedOff = RecentIds()
    private var deviceId = ""

    private fun scan(): Loaded {
        // Without an open database the scan yields an empty result and touches nothing.
        val d = db ?: return Loaded(
            emptyList(), emptySet(), emptyList(), emptyList(), emptyMap(),
            emptySet(), emptySet(), emptySet(), emptyList(), emptyList(),
            emptyList(),
        )
        val now = System.currentTimeMillis()
        // Packets older than seven days are not replayed
        val cutoff = now - 604_800_000L

        val r = ArrayDeque<Packet>()
        val seen = HashSet<String>()
        val msgs = ArrayList<Message>()
        val receipts = ArrayList<Pair<String, Message>>()
        val reasons = HashMap<String, StoreCap.Entry>()
        val leaf = HashMap<String, ByteArray>()
        val postponed = ArrayList<Seen>()
        val spent = ArrayList<Pair<String, String>>()
        val mine = HashSet<String>()
        val own = HashSet<String>()
        val readable = HashSet<String>()
        val future = ArrayList<String>()
        val dirty = HashSet<Keys>()
        val marks = HashMap<String, String>()
        val notices = ArrayList<Triple<String, Reactions.Entry, String>>()
        val undecided = ArrayList<Pending>()
        val rows = HashMap<String, Pair<Long, Long>>()
        val held = HashMap<String, KeepLess.Held>()

        // Stored history blobs are read first, so packets that have one are decoded from it rather
        // than from their cipher.
        d.rawQuery("SELECT id,data FROM h", null).use { cur ->
            while (cur.moveToNext()) leaf[cur.getString(0)] = cur.getBlob(1)
        }

        // The gone keys are copied under the messages lock, so the scan works on a fixed set.
        val gone = synchronized(messages) { this.gone.keys() }
        // Rows come oldest first, so the replay window below drops the oldest packet when it
        // passes 500.
        d.rawQuery("SELECT id,ts,ttl,cipher,at FROM p ORDER BY ts", null).use { cur ->
            while (cur.moveToNext()) {
                val id = cur.getString(0)
                val raw = cur.getBlob(3)
                val p = MeshRouter.clamp(Packet(StoreCap.packetId(id), cur.getLong(1), cur.getInt(2), raw))
                // Future-dated packets are only listed by id; they get no seen key, replay slot or
                // size entry.
                if (MeshRouter.inFuture(p.ts, now)) { future.add(id); continue }
                val k = MeshRouter.key(p)
                // Packets past the cutoff are still decoded; they are only kept out of seen and
                // replay.
                if (p.ts >= cutoff) {
                    seen.add(k)
                    // Keep only the newest 500 packets for replay
                    r.addLast(p); if (r.size > 500) r.removeFirst()
                }
                // Gone packets count as unreadable and get no arrival row, so hold() keeps nothing
                // for them.
                if (k in gone) {
                    reasons[id] = StoreCap.Entry(id, p.ts, p.cipher.size + 18, StoreCap.Kind.UNREADABLE)
                    continue
                }
                rows[id] = cur.getLong(4) to p.ts
                val s = leaf[id]?.let { fromHistory(id, it) } ?: see(p)
                val kind = when (s) {
                    is Seen.Intro -> {
                        if (s.id == s.k.me) mine.add(p.id)
                        learn(s.k, s.id, s.pub, s.key, s.enc, s.name, s.ts, s.pq)
                        if (s.k.isPublic) StoreCap.Kind.PUBLIC
                        else doorKind(s.k, s.id, signed = true)
                    }
                    is Seen.NewKey -> {
                        val fresh = signed(s)
                        if (s.o.message.sender == s.k.me && fresh) mine.add(p.id)
                        acceptRekey(s)
                        doorKind(s.k, s.o.message.sender, fresh)
                    }
                    is Seen.Msg -> {
                        if (s.m.offRadio) readable.add(k)
                        // The message takes the packet's row id, so the later reasons lookup by
                        // message id finds this row.
                        postponed.add(if (s.m.id == id) s else Seen.Msg(s.m.copy(id = id), s.k, s.o, s.fromHistory))
                        if (s.m.public) StoreCap.Kind.PUBLIC else StoreCap.Kind.GROUP
                    }
                    is Seen.Receipt -> { postponed.add(Seen.Receipt(s.r, s.k, s.o, id)); readable.add(k); StoreCap.Kind.GROUP }
                    else -> StoreCap.Kind.UNREADABLE
                }
                reasons[id] = StoreCap.Entry(id, p.ts, p.cipher.size + 18, kind)
            }
        }

        // Messages and receipts wait until every intro and rekey in the store is learned, then run
        // in ts order.
        for (s in postponed.sortedBy { it.ts }) when (s) {
            is Seen.Msg -> when {
                // Own messages whose id is longer than 16 characters are dropped without any
                // record.
                s.m.id.length > 16 && s.m.sender == deviceId -> {}
                s.m.silent -> when (val r = check(s.k, s.o, s.fromHistory)) {
                    true -> {
                        if (s.m.notice == Notice.Leave) tookNote(s.k, s.o, true)
                        else if (s.m.public || s.m.sender == deviceId || !leavingOf(s.k).hides(s.o.message.sender, s.m.ts))
                            notices.add(Triple(s.m.id, reaction(s.m, s.k, s.m.id), s.o.mark))
                        if (s.m.sender == deviceId) mine.add(StoreCap.packetId(s.m.id))
                        if (!s.fromHistory) remember(s.m.id, s.k, s.o)
                        if (s.o.leaf != null) { s.o.leaf?.forget(); dirty.add(s.k) }
                        hold(held, rows, s.m.id, s.k, s.m)
                    }
                    // An undecided check still holds the packet and files a pending entry to
                    // settle later.
                    null -> { undecided.add(Pending(s.k, s.o, null, withdraw = s.m.id to reaction(s.m, s.k, s.m.id))); if (!s.fromHistory) remember(s.m.id, s.k, s.o); hold(held, rows, s.m.id, s.k, s.m) }
                    // A failed check keeps the entry's ts and size but marks it unreadable.
                    false -> reasons[s.m.id]?.let { reasons[it.id] = StoreCap.Entry(it.id, it.ts, it.size, StoreCap.Kind.UNREADABLE) }
                }
                else -> when (val r = check(s.k, s.o, s.fromHistory)) {
                    true -> {
                        msgs.add(s.m); marks[s.m.id] = s.o.mark
                        if (s.m.sender == deviceId) {
                            own.add(s.m.id)
                            if (!s.m.public) spent.add(s.k.id to s.m.id)
                        }
                        if (!s.fromHistory) remember(s.m.id, s.k, s.o)
                        if (s.o.leaf != null) { s.o.leaf?.forget(); dirty.add(s.k) }
                        hold(held, rows, s.m.id, s.k, s.m)
                        if (!s.m.public) quietSaw(s.k, s.o, true)
                    }
                    // Undecided messages are shown non-silent until their check settles.
                    null -> { msgs.add(s.m.copy(silent = false)); marks[s.m.id] = s.o.mark; undecided.add(Pending(s.k, s.o, null, s.m.id)); if (!s.fromHistory) remember(s.m.id, s.k, s.o); hold(held, rows, s.m.id, s.k, s.m) }
                    false -> reasons[s.m.id]?.let { reasons[it.id] = StoreCap.Entry(it.id, it.ts, it.size, StoreCap.Kind.UNREADABLE) }
                }
            }
            is Seen.Receipt -> when (val r = check(s.k, s.o)) {
                true -> {
                    receipts.add(s.k.id to s.r)
                    if (s.r.sender == deviceId) mine.add(s.r.id)
                    hold(held, rows, s.name, s.k, null)
                    quietReceipt(s.k, s.r)
                }
                null -> { undecided.add(Pending(s.k, s.o, s.r)); hold(held, rows, s.name, s.k, null) }
                false -> reasons[s.name]?.let { reasons[it.id] = StoreCap.Entry(it.id, it.ts, it.size, StoreCap.Kind.UNREADABLE) }
            }
            else -> {}
        }
        // Keys are saved once each after the loop, however many messages touched them.
        dirty.forEach(::saveMessageKeys)
        return Loaded(r.toList(), seen, msgs, receipts, reasons, own, mine, readable, future, undecided, spent, marks, held, notices)
    }

    private fun hold(into: HashMap<String, KeepLess.Held>, arrived: Map<String, Pair<Long, Long>>, name: String, k: Keys, m: Message?) {
        if (k.isPublic) return
        if (m != null && m.public) return
        val (arrival, ts) = arrived[name] ?: return
        // Own messages count as mine only while their id is not in the handed-off set.
        val mine = m != null && m.sender == deviceId && !synchronized(ids) { handedOff.contains(m.id) }
        into[name] = KeepLess.Held(KeepLess.arrival(arrival, m?.ts ?: ts, mine), ts, k.id)
    }

    private fun doorKind(k: Keys, by: String, signed: Boolean) = StoreCap.door(signed && by == k.me, signed && k.ring.inGroup(by))
}
