package it.blackout.mesh

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.security.PublicKey
import java.security.SecureRandom
import java.util.Arrays

object MeshEngine {
    private var app: Context? = null

    private var db: SQLiteDatabase? = null

    @Volatile
    private var nostr: NostrLink? = null

    @Volatile
    private var router: MeshRouter? = null

    @Volatile
    private var stopped = false

    private val unchecked = KeyWait<Keys, Pending>()

    private val rnd = SecureRandom()

    @Volatile
    private var activeCode = ""

    private val messages = ArrayList<Message>()

    private val messageIds = HashSet<String>()

    private val shownAs = HashMap<String, String>()

    private lateinit var deliveries: Deliveries

    private lateinit var reactions: Reactions

    private var index = HashMap<String, StoreCap.Entry>()

    private val ids = Any()

    private val myReceipts = HashSet<String>()

    private var deviceId = ""

    private var name = ""

    private val told = HashMap<String, String>()

    private class Door(
        val code: String,
    ) {
        val crypto = GroupCrypto(code)
        val receipts = crypto.receipts()
        val intros = crypto.intros()
        val rekeys = crypto.rekeys()
        val id = crypto.groupId()
    }

    // Makes and sends the next epoch: a fresh seed wrapped for every member.
    // Removing a member also moves the group to a new door code.
    private fun makeRekey(
        k: Keys,
        add: List<String>,
        answers: String?,
        admins: List<String>?,
        remove: String?,
        timer: Int?,
    ): Boolean {
        if (stopped) return false
        // A group this phone is leaving gets no new epoch from it.
        val leaving = synchronized(told) { told.containsKey(k.id) }
        if (leaving) {
            DebugTools.log("rekey: this phone is leaving the group, no key made")
            return false
        }
        val r = router ?: return false
        val epoch = k.ring.currentOrNull() ?: return false
        // Without a timer of its own the new epoch keeps the current one.
        val keepThis = if (timer != null) timer else k.ring.timer().seconds
        val merged =
            (epoch.members + k.me + add)
                .distinct()
                .filter { it != remove }
        // More than 100 members is refused before any seed or code is made.
        if (merged.size > 100) {
            DebugTools.log("rekey: the group is full")
            return false
        }

        // Captured before moveDoor, so every packet is sealed under the old door code, which the
        // current members still hold.
        val door = k.door
        val newCode = if (remove != null) Invite.newCode() else null
        val at = System.currentTimeMillis()
        val seed = ByteArray(32).also { rnd.nextBytes(it) }
        val en = Rekey.box(seed, newCode)
        val nextAdmins =
            (admins ?: epoch.admins)
                .plus(if (epoch.admins.contains(k.me)) k.ring.rivalAdmins() else emptyList())
                .distinct()
                .filter { it in merged }
        val boxes =
            Rekey.split(merged).map { part ->
                val mailbox = Packet.newId(door.rekeys.mailbox)
                val wrapped =
                    part.map { who ->
                        val their = if (who == k.me) null else synchronized(k.known) { k.known[who] }
                        val theirPub =
                            (if (who == k.me) k.encPub else their?.enc)
                                ?.let { P256.fromUncompressed(it) }
                        val theirPq = if (who == k.me) k.encs.currentPq() else their?.pq
                        val sealed = if (theirPub == null || theirPq == null) {
                            null
                        } else {
                            Hybrid.seal(
                                en,
                                theirPub,
                                theirPq,
                                Rekey.info(door.id),
                                Rekey.aad(mailbox, who),
                            )
                        }
                        if (sealed == null) {
                            DebugTools.log("rekey: no encryption key for a member yet")
                            // The return leaves makeRekey itself, so one member without keys stops
                            // the whole rekey before anything is stored or sent.
                            return false
                        }
                        who to sealed
                    }
                val body =
                    Rekey(
                        epoch.number + 1L,
                        at,
                        k.pub,
                        nextAdmins,
                        if (remove == null) answers else remove,
                        wrapped,
                        remove != null,
                        merged,
                    )
                door.rekeys.packet(
                    mailbox,
                    at,
                    door.rekeys.seal(
                        mailbox,
                        at,
                        k.me,
                        name,
                        "",
                        bytes = body.encode(),
                        pad = Pad.FULL,
                        timer = keepThis?.let { GroupTimer.field(it) },
                        signer = { msg -> k.sign(msg) },
                    ),
                ) to body
            }
        // Every box carries the same epoch, members and admins, so the last one stands for all;
        // with no boxes nothing is changed.
        val body = boxes.lastOrNull()?.second ?: return false
        val meMin = k.ring.standing(body, k.me)
        val oldSeconds = k.ring.timer().seconds
        val tookHold = keepThis != null && k.ring.setsTimer(body, k.me)
        k.ring.add(
            Keyring.Epoch.fresh(
                body.epoch, at, seed, merged, nextAdmins, newCode,
                if (remove != null) door.code else null, remove, k.me, meMin,
                timer = keepThis, freshRule = timer != null, oldSeconds = oldSeconds, applyHere = tookHold,
            ),
        )
        if (newCode != null) moveDoor(k)
        saveRing(k)
        timerMayHaveChanged(k)
        for ((env, _) in boxes) {
            // Each packet is recorded as this phone's own before it is published.
            synchronized(ids) { myReceipts.add(env.id) }
            synchronized(messages) { save(env, StoreCap.Kind.GROUP) }
            r.publish(env)
        }
        if (newCode != null) introIfDue(k)
        sweepLeaving(k)
        nostr?.resubscribe()
        DebugTools.log("epoch ${body.epoch} made: ${merged.size} member(s) in ${boxes.size} packet(s)" +
            (if (answers != null) ", answering a join" else "") + (if (remove != null) ", removing a member" else ""))
        notifyUi()
        return true
    }

    // Stores a member's keys. Returns true only when the member was not known before.
    private fun learn(
        k: Keys,
        id: String,
        pub: ByteArray,
        key: PublicKey,
        enc: ByteArray?,
        who: String,
        encAt: Long,
        pq: ByteArray?,
    ): Boolean {
        val members = k.members.toSet()
        // A different signing key under an id already known is never taken.
        val conflicts = synchronized(k.known) {
            val now = k.known[id]?.pub
            now != null && !Arrays.equals(now, pub)
        }
        if (conflicts) {
            DebugTools.log("another key under a known member id: ignored")
            return false
        }
        if (!k.isPublic && id != k.me) {
            val has = synchronized(k.known) { k.known.containsKey(id) }
            // In a private group an unknown id is taken only if Joining.keeps allows it; this
            // phone's own id always passes.
            if (!has && !Joining.keeps(id, asking(k), k.ring.everyone(), k.me)) {
                return false
            }
        }
        val (fresh, stored, changed) = synchronized(k.known) {
            val old = k.known[id]
            // The encryption key, its time and the pq key are replaced together, only when a newer
            // enc arrives; otherwise all three stay.
            val newer = enc != null && EncSchedule.isNewer(old?.encAt ?: 0L, encAt)
            val kept = if (newer) enc else old?.enc
            // An empty name keeps the cached one.
            val cached = if (who.isEmpty()) old?.name.orEmpty() else who
            val keepFrom = if (newer) encAt else (old?.encAt ?: 0L)
            val chosenPq = if (newer) pq else old?.pq
            val now = Known(pub, key, kept, cached, keepFrom, chosenPq)
            k.known[id] = now
            // Keep the map bounded: drop one entry that is neither this id nor a member.
            if (k.known.size > 500) {
                val drop = k.known.keys.firstOrNull { it != id && it !in members }
                if (drop != null) k.known.remove(drop)
            }
            // changed is false when the id was known, its key matches and no newer enc came, so no
            // row is written.
            Triple(old == null, now, !(old != null && !newer && Arrays.equals(old.pub, pub)))
        }
        if (changed) {
            val database = db
            if (database != null) {
                val values = ContentValues()
                values.put("grp", k.id)
                values.put("id", id)
                values.put("pub", pub)
                if (stored.enc != null) {
                    values.put("enc", stored.enc)
                }
                values.put("encAt", stored.encAt)
                if (stored.pq != null) {
                    values.put("pq", stored.pq)
                }
                values.put("seen", System.currentTimeMillis())
                database.insertWithOnConflict("k", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                // Pruning runs only when a new id was added.
                if (fresh) {
                    // Keep every member's row and the 500 most recently seen others.
                    val marks = members.joinToString(",") { "?" }
                    database.execSQL(
                        "DELETE FROM k WHERE grp = ? AND id NOT IN (" +
                            (if (marks.isEmpty()) "''" else marks) +
                            ") AND id NOT IN (SELECT id FROM k WHERE grp = ? ORDER BY seen DESC LIMIT 500)",
                        (listOf(k.id) + members + k.id).toTypedArray(),
                    )
                }
            }
        }
        return fresh
    }

    // Checks the packets that were waiting for this member's key.
    private fun resolve(
        k: Keys,
        id: String,
    ) {
        // This phone's own packets need no known entry, since check uses its own key pair.
        if (id != k.me) {
            val has = synchronized(k.known) { k.known.containsKey(id) }
            if (!has) return
        }
        val drained = unchecked.take(k, id)
        if (drained.isEmpty()) return
        for (entry in drained) {
            val pending = entry.item
            // A null result counts as unsigned.
            val signed = check(k, pending.o, delivered = true) == true
            val receipt = pending.receipt
            if (receipt != null) {
                if (signed) {
                    deliveries.add(k.id, receipt)
                    quietReceipt(pending.k, receipt)
                }
                // Receipts are never shown as messages, signed or not.
                continue
            }
            if (pending.o.message.notice == Notice.Leave) {
                if (signed) {
                    // Message keys are forgotten only once the signature has passed.
                    pending.o.leaf?.forget()
                    saveMessageKeys(pending.k)
                    tookNote(pending.k, pending.o, true)
                }
                continue
            }
            val reaction = pending.reaction
            if (reaction != null) {
                val (target, note) = reaction
                if (signed) {
                    pending.o.leaf?.forget()
                    saveMessageKeys(pending.k)
                    if (note != null && index.containsKey(target)) reactions.add(target, note)
                }
                continue
            }
            if (signed) quietSaw(pending.k, pending.o, true)
            val row = entry.row ?: continue
            val at = messages.indexOfFirst { it.id == row }
            if (at < 0) continue
            // Already verified rows are left alone.
            if (messages[at].verified) continue
            if (signed) {
                messages[at] = messages[at].copy(verified = true)
                pending.o.leaf?.forget()
                saveMessageKeys(pending.k)
            } else {
                // A failed signature takes the message out of view and marks its stored row
                // unreadable, keeping its time and size.
                messages.removeAt(at)
                messageIds.remove(row)
                shownAs.remove(pending.o.mark)
                // The stored row can no longer be read as a message.
                val saved = index[row]
                if (saved != null) {
                    index[saved.id] = StoreCap.Entry(saved.id, saved.ts, saved.size, StoreCap.Kind.UNREADABLE)
                }
            }
        }
        DebugTools.log("a member's key: checked ${drained.size} waiting packet(s)")
    }

    // null means the sender's key is not known yet.
    private fun check(k: Keys, o: GroupCrypto.Opened, delivered: Boolean = false): Boolean? {
        // A "web-" sender is checked against the same key as the plain id.
        val sender = o.message.sender.removePrefix("web-")
        // The shut-out test comes first and applies to this phone's own messages too.
        if (k.ring.shutOut(sender, o.message.ts, delivered)) return false
        val key =
            if (sender == k.me) {
                k.pair.public
            } else {
                synchronized(k.known) { k.known[sender]?.key } ?: return null
            }
        return P256.verify(key, o.digest, o.signature)
    }

    // Sends this phone's keys to the group when a rotation or the three-day interval calls for it.
    private fun introIfDue(
        k: Keys,
        writing: Boolean = false,
    ) {
        val app = app ?: return
        val r = router ?: return
        // A removed phone never introduces itself.
        if (k.removed) {
            return
        }
        val p = app.getSharedPreferences("mesh", Context.MODE_PRIVATE)
        val at = System.currentTimeMillis()
        if (k.isPublic) {
            val newest = synchronized(messages) {
                messages.filter {
                    it.public && (it.sender == deviceId || it.sender == "web-" + k.me)
                }.maxOfOrNull { it.ts }
            }
            // Public groups also need PublicIntro.wanted, judged from this phone's newest public
            // message.
            if (!PublicIntro.wanted(writing, newest, at)) return
        }
        // 259 200 000 ms = three days.
        if (!k.isPublic && k.encs.rotateIfDue(clock()) ||
            at - p.getLong("introAt.${k.id}", 0L) >= 259_200_000L
        ) {
            val box = Packet.newId(k.intros.mailbox)
            val wire =
                if (k.isPublic) {
                    // The leading byte tells the layouts apart: public carries signing and
                    // encryption keys; private adds the post-quantum key.
                    byteArrayOf(2) + k.pub + k.encPub
                } else {
                    byteArrayOf(3) + k.pub + k.encPub + k.encs.currentPq()
                }
            val sealed =
                k.intros.seal(
                    box,
                    at,
                    k.me,
                    if (k.isPublic) "" else name,
                    "",
                    bytes = wire,
                    signer = { data ->
                        k.sign(data)
                    },
                )
            val packet = k.intros.packet(box, at, sealed)
            synchronized(ids) { myReceipts.add(box) }
            synchronized(messages) {
                save(packet, if (k.isPublic) StoreCap.Kind.PUBLIC else StoreCap.Kind.GROUP)
            }
            // The time is stored whether the rotation or the interval caused the send.
            p.edit().putLong("introAt.${k.id}", at).apply()
            r.publish(packet)
            DebugTools.log("introduction sent to " + if (k.isPublic) "Everyone" else "a group")
        }
    }

    val currentCode: String
        get() = activeCode
}
