package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

object MeshEngine {

    private var app: Context? = null
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()

    @Volatile private var active: Keys? = null
    private var publicKeys: Keys? = null
    @Volatile private var others: List<Keys> = emptyList()
    @Volatile private var router: MeshRouter? = null
    @Volatile private var nostr: NostrLink? = null
    private var onIncoming: ((Message) -> Unit)? = null

    private val messages = ArrayList<Message>()
    private val messageIds = HashSet<String>()
    //message mark to the id it is shown under
    private val shownAs = HashMap<String, String>()

    private var deliveries = Deliveries()
    private var reactions = Reactions()
    private var deviceId: String? = null

    private var index = HashMap<String, StoreCap.Entry>()
    private val kept = HashMap<String, KeepLess.Held>()
    private val gone = GoneList()
    private val joinAlertAt = HashMap<String, Long>()
    private val ids = Any()
    //router keys of receipts and off-radio messages already seen
    private val receiptIds = RecentIds()
    //ids of messages this device sent
    private val mine = HashSet<String>()
    //messages and receipts whose signature can't be checked yet
    private val unchecked = KeyWait<Keys, Pending>()
    private val rescanQueued = AtomicBoolean()

    private val rnd = SecureRandom()

    internal fun onDeliver(p: Packet) {
        //packets on the gone list are only carried, never read
        val arrival = synchronized(messages) {
            // With an empty gone list every packet counts as READ and the lambda, which runs
            // see(p), is skipped.
            if (gone.size == 0) GoneList.Arrival.READ else gone.arrival(MeshRouter.key(p)) {
                see(p) != null
            }.also { if (it == GoneList.Arrival.CARRY) save(p, StoreCap.Kind.UNREADABLE) }
        }
        // Any arrival other than READ ends here. A CARRY packet has already been saved as
        // unreadable inside the lock.
        if (arrival != GoneList.Arrival.READ) {
            DebugTools.log("${p.id} again: on the gone list (high-risk mode or a group's timer), only carried")
            compactIfFull()
            return
        }
        // Results are collected under the lock and used after it, so the ack and the UI callback
        // run on the main thread without holding messages.
        var toAck: Keys? = null
        var incoming: Message? = null
        var rescan = false
        synchronized(messages) {
        when (val s = see(p)) {
            is Seen.Intro -> {
                val place = when {
                    s.k.isPublic -> StoreCap.Kind.PUBLIC
                    else -> doorKind(s.k, s.id, signed = true)
                }
                save(p, place)
                val fresh = learn(s.k, s.id, s.pub, s.key, s.enc, s.name, s.ts, s.pq)
                if (fresh) DebugTools.log("introduction ${p.id}: a new member key")
                resolve(s.k, s.id)
                //tell an admin when someone outside the group introduces a new key
                val k = s.k
                val now = System.currentTimeMillis()
                // The alert goes only to an admin of a private, non-removed group. The key must be
                // new, not this device's own, and not from a member or a declined sender, and the
                // alert must be due.
                if (fresh && !k.isPublic && !k.removed && s.id != k.me && s.id !in k.members &&
                    k.ring.currentOrNull()?.admins?.contains(k.me) == true && s.id !in declined(k) &&
                    Joining.alertDue(joinAlertAt[k.id] ?: 0L, now)
                ) {
                    // Recording the time per group lets Joining.alertDue space out later alerts.
                    joinAlertAt[k.id] = now
                    main.post {
                        onIncoming?.invoke(Message("join-${s.id}", System.currentTimeMillis(), s.id, s.name, "asks to join",
                            room = k.code))
                    }
                }
            }
            is Seen.NewKey -> {
                val verdict = signed(s)
                // This captures the ring before acceptRekey, so answerBehind works from the state
                // that existed before this key.
                val before = s.k.ring.currentOrNull()
                if (acceptRekey(s)) {
                    //an accepted new key clears the stored introduction time
                    app?.getSharedPreferences("mesh", 0)
                        ?.edit()?.remove("introAt.${s.k.id}")?.apply()
                    rescan = true
                }
                val k = s.k
                save(p, doorKind(k, s.o.message.sender, verdict))
                //a random delay spreads the answers of several members
                if (s.door == k.door && verdict && k.ring.behind(s.r, s.o.message.sender)) {
                    // The delay is 0 to 2999 ms. The answer itself runs on the io thread, never on
                    // the main thread.
                    main.postDelayed({ io.execute { answerBehind(k, s.r.made, before) } },
                        rnd.nextInt(3000).toLong())
                }
                if (k.ring.stillToRemove().isNotEmpty()) {
                    main.postDelayed({ io.execute { finishRemovals(k) } }, rnd.nextInt(3000).toLong())
                }
                sweepLeaving(k)
                sweepQuiet(k)
            }
            is Seen.Receipt -> {
                val verdict = check(s.k, s.o)
                val at = clock()
                val id = save(p, StoreCap.received(verdict), at)
                // Both verified (true) and not-yet-checkable (null) receipts are kept, each id
                // only once.
                if (verdict != false && id !in kept) { kept[id] = KeepLess.Held(at, p.ts, s.k.id); dueSoon(s.k) }
                synchronized(ids) { receiptIds.add(MeshRouter.key(p)) }
                if (verdict == true) {
                    deliveries.add(s.k.id, s.r)
                    quietReceipt(s.k, s.r)
                    val confirmed = Receipt.ids(s.r.text)
                    val ofMine = synchronized(ids) { confirmed.count { it in mine } }
                    DebugTools.log("receipt ${p.id} confirms ${confirmed.size} message(s), $ofMine of mine")
                } else if (verdict == null) {
                    unchecked.receipt(s.o.key, s.k, s.o.message.sender, Pending(s.k, s.o, s.r))
                } else DebugTools.log("dropped receipt ${p.id}: signature doesn't check")
            }
            is Seen.Msg -> {
                // Silent group messages carry reactions or timer notices. They never enter the
                // message list.
                val replay = !s.m.public && s.m.silent
                if (!s.m.public && s.m.offRadio) {
                    synchronized(ids) { receiptIds.add(MeshRouter.key(p)) }
                }
                val verdict = check(s.k, s.o)
                if (verdict == false) {
                    save(p, StoreCap.Kind.UNREADABLE)
                    DebugTools.log("dropped ${p.id}: signature doesn't check")
                } else {
                    // A re-sent packet counts as a duplicate only if its id is indexed and its
                    // mark is already shown or it came from this device.
                    val duplicate = index.containsKey(p.id) &&
                        (shownAs.containsKey(s.o.mark) || s.m.sender == deviceId)
                    if (duplicate) DebugTools.log("${p.id} again: already shown")
                    else {
                        val at = clock()
                        val id = save(p, if (s.m.public) StoreCap.Kind.PUBLIC else StoreCap.Kind.GROUP, at)
                        if (!s.m.public && id !in kept) {
                            kept[id] = KeepLess.Held(at, p.ts, s.k.id)
                            dueSoon(s.k)
                        }
                        val note = if (verdict == true) s.m else s.m.copy(verified = false)
                        // save may file the packet under another id. The message is then shown
                        // under that id.
                        val shown = if (id == p.id) note else note.copy(id = id)
                        remember(id, s.k, s.o)
                        //a verified message uses up its leaf key
                        val token = s.o.leaf
                        if (verdict == true && token != null) {
                            token.forget()
                            saveMessageKeys(s.k)
                        }
                        // Rejoining ends with the first message from someone else dated at or
                        // after rejoiningSince.
                        if (s.k.rejoining && shown.sender != deviceId && shown.ts >= s.k.rejoiningSince) {
                            setRejoining(s.k, 0L)
                        }
                        when {
                            !shown.public && shown.notice == Notice.Leave -> {
                                shownAs[s.o.mark] = id
                                if (verdict == true) tookNote(s.k, s.o, true)
                                else unchecked.receipt(s.o.key, s.k, s.o.message.sender,
                                    Pending(s.k, s.o, null, reaction = id to null))
                                DebugTools.log("received ${p.id} leave note verified=${verdict == true}")
                            }
                            //messages dated after their sender's leave note are not shown
                            !shown.public && shown.sender != deviceId &&
                                leavingOf(s.k).hides(s.o.message.sender, shown.ts) -> DebugTools.log(
                                "received ${p.id}: dated after its sender's leave note, not shown")
                            replay -> {
                                shownAs[s.o.mark] = id
                                val reaction = reaction(shown, s.k, id)
                                if (verdict == true) {
                                    if (reaction != null) reactions.add(id, reaction)
                                } else unchecked.receipt(s.o.key, s.k, s.o.message.sender,
                                    Pending(s.k, s.o, null, reaction = id to reaction))
                                DebugTools.log(
                                    "received ${p.id} ${if (shown.notice != null) "timer notice" else "reaction"} verified=${verdict == true} listed=${reaction != null}")
                            }
                            else -> {
                                if (!shown.public && verdict == true) quietSaw(s.k, s.o, true)
                                // An id already listed is not inserted again, but an unchecked
                                // signature is still queued with added=false.
                                val added = messageIds.add(shown.id)
                                if (added) {
                                    // This keeps the list ordered by ts. A message ties after
                                    // existing ones with equal ts. With ts 5 against [3, 5, 7] it
                                    // goes at index 2, and into an empty list at 0.
                                    val index = messages.indexOfLast { it.ts <= shown.ts } + 1
                                    messages.add(index, shown)
                                    shownAs[s.o.mark] = shown.id
                                }
                                if (verdict == null) unchecked.message(s.o.key, s.k, s.o.message.sender, shown.id, added,
                                    Pending(s.k, s.o, null))
                                if (added && !shown.public && shown.sender == deviceId) {
                                    deliveries.sent(s.k.id, shown.id)
                                }
                                DebugTools.log(
                                    "received ${p.id} ${if (shown.public) "public" else "group"} photo=${shown.photo?.size ?: 0} voice=${shown.voice?.size ?: 0} verified=${shown.verified}")
                                // Only newly listed group messages from other devices are acked
                                // and passed to onIncoming.
                                if (added && !shown.public && shown.sender != deviceId) {
                                    toAck = s.k
                                    incoming = shown
                                }
                            }
                        }
                    }
                }
            }
            else -> save(p, StoreCap.Kind.UNREADABLE)
        }

        }
        // Copying the vars fixes the values the posted lambda will see.
        val message = incoming
        if (message != null) {
            val note = Journey.Link.ofPeer(router?.source(p))?.let { Journey.Note.of(p.ttl, it) }
            val keys = toAck
            main.post {
                if (keys != null) ack(p.id, keys, note)
                onIncoming?.invoke(message)
            }
        }
        //rescans requested while one is queued are merged into it
        if (rescan && rescanQueued.compareAndSet(false, true)) io.execute {
            // The flag is cleared before scanning, so a rekey accepted during the scan queues one
            // more rescan.
            rescanQueued.set(false)
            val l = scan(); synchronized(messages) { apply(l) }
            nostr?.resubscribe()
            // The active keys get their introduction first, then the others.
            listOfNotNull(active).plus(others).forEach { introIfDue(it) }
            notifyUi()
        }
        compactIfFull()
        notifyUi()
    }

    /**
     * If the active keys and another set share a code, the active keys win.
     */
    private fun keysOf(code: String): Keys? =
        active?.takeIf { it.code == code } ?: others.find { it.code == code }
}
