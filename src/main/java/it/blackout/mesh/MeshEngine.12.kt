package it.blackout.mesh

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.security.SecureRandom

object MeshEngine {
    private class Door(val code: String) { val crypto = GroupCrypto(code); val receipts = crypto.receipts(); val intros = crypto.intros(); val rekeys = crypto.rekeys(); val id = crypto.groupId() }

    private val main = Handler(Looper.getMainLooper())
    private val rnd = SecureRandom()

    @Volatile private var router: MeshRouter? = null
    @Volatile private var active: Keys? = null
    @Volatile private var others: List<Keys> = emptyList()

    private val messages = ArrayList<Message>()
    private val kept = HashMap<String, KeepLess.Held>()
    private val ids = Any()
    private val receiptIds = RecentIds()
    private val myReceipts = HashSet<String>()

    private var deviceId: String = ""
    private var name: String = ""

    private var firstAck = 0L
    private var lastAck = 0L
    private val pendingAcks = ArrayList<Triple<String, Keys, Journey.Note?>>()
    @Volatile private var stopped = false

    @Volatile private var historyKeyHeld: ByteArray? = null
    private val historyLock = Any()
    private var app: Context? = null
    private var db: SQLiteDatabase? = null
    /**
     * Returns null when no key set matches the mailbox, and Forged when something opened but
     * failed validation.
     */
    private fun see(p: Packet, with: List<Keys>): Seen? {
        val mb = Packet.mailbox(p.id)
        for (k in with) {
            for (e in k.ring.all()) {
                if (e.group.mailbox != mb) continue
                e.open(p)?.let { return message(k, it) }
                e.openReceipt(p)?.let { r ->
                    val m = asMine(r.message, k.me) ?: return Seen.Forged
                    return Seen.Receipt(m, k, r)
                }
            }
            if (k.isPublic && k.door.crypto.mailbox == mb) k.door.crypto.openSigned(p)?.let { return message(k, it) }
            if (k.intros.mailbox == mb) k.intros.openSigned(p)?.let { return introduction(k, it) ?: Seen.Forged }
            // Private groups also accept rekeys sealed under retired doors.
            if (!k.isPublic) for (d in listOf(k.door) + k.oldDoors) {
                if (d.rekeys.mailbox != mb) continue
                val o = d.rekeys.openSigned(p) ?: continue
                // A rekey with no extra payload is treated as forged.
                val r = o.extra?.let { Rekey.decode(it) } ?: return Seen.Forged
                return Seen.NewKey(k, o, r, p.id, d)
            }
        }
        return null
    }

    private fun message(k: Keys, o: GroupCrypto.Opened): Seen? {
        val m = asMine(o.message, k.me) ?: return Seen.Forged
        val t = m.copy(about = About.Target.of(o))
        // Public messages are word-filtered; private ones are tagged with the group's code.
        return Seen.Msg(
            if (k.isPublic) filtered(t.onPublic(o.said)) else t.copy(gid = k.code),
            k,
            o
        )
    }

    private fun reaction(m: Message, k: Keys, ref: String): Reactions.Entry? {
        val r = m.about as? About.Reaction ?: return null
        val to = r.target ?: return null
        return Reactions.Entry(k.id, to.key, m.sender, m.text, m.ts, StoreCap.packetId(ref))
    }

    /**
     * If the prefs already hold a "history" entry but Vault.get returns null, this returns null
     * rather than overwriting that entry with a fresh key.
     */
    private fun getHistoryKey(): ByteArray? { historyKeyHeld?.let { return it }; return synchronized(historyLock) { historyKeyHeld ?: run { val c = app ?: return null; val k = Vault.get(c, "history") ?: run { if (c.getSharedPreferences("vault", Context.MODE_PRIVATE).contains("history")) return null; ByteArray(32).also { rnd.nextBytes(it); Vault.put(c, "history", it) } }; historyKeyHeld = k; k } } }
    private fun remember(id: String, k: Keys, o: GroupCrypto.Opened) {
        val w = o.leaf ?: return
        val dbk = getHistoryKey() ?: return
        val blob = History.seal(dbk, id, k.id, w.epoch.id, o, w.index, w.counter) ?: return
        // CONFLICT_IGNORE keeps the first row for a duplicate id; insert failures are swallowed.
        runCatching { db?.insertWithOnConflict("h", null, ContentValues().apply { put("id", id); put("data", blob) }, SQLiteDatabase.CONFLICT_IGNORE) }
    }

    private fun fromHistory(id: String, blob: ByteArray): Seen.Msg? {
        val d = History.open((getHistoryKey() ?: return null), id, blob) ?: return null
        val k = (listOfNotNull(active) + others).firstOrNull { it.id == d.group } ?: return null
        // Looks the epoch up by id first, then by hash.
        val e = k.ring.all().firstOrNull { it.id == d.epoch } ?: k.ring.all().firstOrNull { it.hash == d.epoch } ?: return null
        val o = d.opened
        o.leaf = Leaf(e, d.index, d.counter); o.opener = e
        val m = asMine(o.message, k.me) ?: return null
        return Seen.Msg(m.copy(gid = k.code, about = About.Target.of(o)), k, o, true)
    }
    private fun GroupCrypto.packet(id: String, at: Long, ct: ByteArray) = Packet(id, hideTime(at, ct), 16, ct)
    private fun introduction(k: Keys, o: GroupCrypto.Opened): Seen.Intro? {
        val x = o.extra ?: return null
        // Layout: type byte, compressed key (33 bytes), uncompressed key (65 bytes), then an optional ML-KEM key.
        val mlkem = x.size == 1283 && x[0] == 3.toByte()
        // The 99-byte type-2 form is accepted only in public groups; the type-3 form must be
        // exactly 1283 bytes, leaving 1184 after the prefix.
        if (!mlkem && (!k.isPublic || x.size != 99 || x[0] != 2.toByte())) return null
        // The ML-KEM key is accepted only if encapsulation to it succeeds.
        if (mlkem && MlKem.encapsulate(x.copyOfRange(99, x.size)) == null) return null
        val dh = x.copyOfRange(1, 34)
        val raw = x.copyOfRange(34, 99)
        val who = o.message.sender
        // The claimed sender must equal the member id derived from the compressed key.
        if (P256.memberId(dh) != who || P256.fromUncompressed(raw) == null) return null
        // Names over 200 UTF-8 bytes are refused.
        if (o.message.name.toByteArray(Charsets.UTF_8).size > 200) return null
        val keyAgreement = P256.decompress(dh) ?: return null
        if (!P256.verify(keyAgreement, o.digest, o.signature)) return null
        return Seen.Intro(k, who, dh, keyAgreement, raw, o.message.name, o.message.ts, if (mlkem) x.copyOfRange(99, x.size) else null)
    }

    private fun asMine(m: Message, me: String): Message? {
        val s = Senders.shown(m.sender, me, deviceId) ?: return null
        return if (s == m.sender) m else m.copy(sender = s)
    }

    /**
     * The device's own messages skip the word filter.
     */
    private fun filtered(m: Message): Message = if (m.sender == deviceId) m else m.copy(name = WordFilter.clean(m.name), text = WordFilter.clean(m.text))
    private fun ack(id: String, k: Keys, journey: Journey.Note? = null) {
        val n = SystemClock.uptimeMillis()
        // A timer is started only when the queue goes from empty to non-empty, so a single
        // ackTimer chain runs per batch.
        if (pendingAcks.isEmpty()) { firstAck = n; main.postDelayed({ ackTimer() }, 2000L) }
        lastAck = n
        pendingAcks.add(Triple(id, k, journey))
    }

    private fun ackTimer() {
        if (pendingAcks.isEmpty()) return
        val t = SystemClock.uptimeMillis()
        if (ReceiptBatch.due(firstAck, lastAck, t)) {
            // Once due, the flush waits a further random 0 to 20 s.
            main.postDelayed({ flushAcks() }, rnd.nextInt(20000).toLong())
            return
        }
        // Sleeps until the earlier of 2 s after the latest ack or 10 s after the first, at least
        // 10 ms; e.g. firstAck=0, lastAck=9500, t=9600 gives min(11500, 10000) - 9600 = 400 ms.
        val d = maxOf(10L, minOf(lastAck + 2000L, firstAck + 10000L) - t)
        main.postDelayed({ ackTimer() }, d)
    }

    private fun flushAcks() {
        if (stopped) return
        val r = router ?: return
        // Snapshot then clear, so acks queued during publishing go into the next batch.
        val list = pendingAcks.toList()
        pendingAcks.clear()
        val z = app?.let { HighRisk.on(it) } ?: false
        // Receipts are grouped by Keys, so each batch is sealed and signed under one group's
        // receipts crypto.
        for ((k, group) in list.groupBy { it.second }) for (batch in Receipt.batchesOf(group.map { Receipt.Entry(it.first, it.third) })) {
            val sk = k.receipts
            val pid = Packet.newId(sk.mailbox)
            val now = System.currentTimeMillis()
            val payload = sk.seal(pid, now, k.me, name, Receipt.text(batch, z)) { k.sign(it) }
            val p = sk.packet(pid, now, payload)
            val hex = MeshRouter.key(p)
            synchronized(ids) { receiptIds.add(hex); myReceipts.add(pid) }
            synchronized(messages) {
                val at = clock()
                kept[save(p, StoreCap.Kind.GROUP, at)] = KeepLess.Held(at, p.ts, k.id)
            }
            r.publish(p)
        }
    }

    fun send(text: String, z: Boolean = false, photo: ByteArray? = null, group: String? = null, replyTo: Message? = null, voice: ByteArray? = null): Boolean = post(false, name, text, z, photo, group, replyTo, voice)
    fun sendFromBoard(who: String, text: String) { post(true, "$who (Wi-Fi board)", text, true) }
}
