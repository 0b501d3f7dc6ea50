/*
 * Runs messaging as one singleton: per-group keys, sealing and opening packets, a SQLite store of
 * packets, and hand-off to the radio, Wi-Fi and Nostr links. start opens the store, loads keys
 * through keys(), replays stored packets with scan and applyLoaded, then builds a MeshRouter that
 * calls onDeliver for arrivals and route for sending. Arrivals pass through see, which returns a
 * Seen case for onDeliver to act on; sends pass through post and sealOne, then save and publish.
 * Shown rows and the store index are guarded by synchronized(messages), id sets by
 * synchronized(ids), and store work, rekeys and compaction run in order on the single io thread.
 */
package it.blackout.mesh

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.security.KeyPair
import java.security.PublicKey
import java.security.SecureRandom
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/// Runs the group protocol. Every method takes the group it acts on, so any number of groups can
/// run at once.
object MeshEngine {

    /** A message held back in [waiting]. */
    private class Waiting(val from: String, val text: String, val photo: ByteArray?, val voice: ByteArray? = null)

    /** A member's keys as this phone knows them. */
    private class Known(val pub: ByteArray, val key: PublicKey, val enc: ByteArray?,
                        val name: String, val encAt: Long, val pq: ByteArray?)

    /** What a packet turned out to be once opened. */
    private sealed class Seen {
        /**
         * scan sorts its postponed messages and receipts by this value before checking their
         * signatures, so rows are settled in the order they were written.
         */
        abstract val ts: Long
        /**
         * Built only by introduction(), after the sender id matches the compressed key, the
         * encryption key parses and the signature checks; pq is set only for the longer
         * introduction that carries a post-quantum key.
         */
        class Intro(val k: Keys, val id: String, val pub: ByteArray, val key: PublicKey,
                    val enc: ByteArray, val name: String, override val ts: Long, val pq: ByteArray?) : Seen()
        /**
         * door is the door whose rekey mailbox opened the packet; acceptRekey compares it by
         * identity with k.door to tell an old door from the current one, and uses its id when
         * opening this phone's part.
         */
        class NewKey(val k: Keys, val o: GroupCrypto.Opened, val r: Rekey, val packetId: String, val door: Door) : Seen() {
            override val ts get() = o.message.ts
        }
        /**
         * fromHistory is true when the row was rebuilt from a sealed copy in table h; scan then
         * passes it to check as delivered and does not write the copy again.
         */
        class Msg(val m: Message, val k: Keys, val o: GroupCrypto.Opened, val fromHistory: Boolean = false) : Seen() {
            override val ts get() = m.ts
        }
        /**
         * name starts as the receipt's own message id; scan rebuilds the receipt with the stored
         * row id, so that hold and the entries map look it up under the row.
         */
        class Receipt(val r: Message, val k: Keys, val o: GroupCrypto.Opened, val name: String = r.id) : Seen() {
            override val ts get() = r.ts
        }
        /** Opened, but not what it claims to be. */
        object Forged : Seen() {
            /**
             * A forged packet has no time of its own; scan and onDeliver index it as unreadable
             * and never put it among the postponed rows that get sorted.
             */
            override val ts get() = 0L
        }
    }

    /** A packet waiting for its sender's key before its signature can be checked. */
    private class Pending(val k: Keys, val o: GroupCrypto.Opened, val receipt: Message?,
                          val row: String? = null, val reaction: Pair<String, Reactions.Entry?>? = null)

    /** What [scan] read back from the store. */
    private class Loaded(
        val recent: List<Packet>, val seen: Set<String>, val messages: List<Message>,
        val receipts: List<Pair<String, Message>>, val index: Map<String, StoreCap.Entry>, val own: Set<String>,
        val ownReceipts: Set<String>, val receiptIds: Set<String>, val future: List<String>, val pending: List<Pending>,
        val sent: List<Pair<String, String>>, val marks: Map<String, String> = emptyMap(),
        val kept: Map<String, KeepLess.Held> = emptyMap(),
        val reacted: List<Triple<String, Reactions.Entry?, String>> = emptyList(),
    )

    /** All key material for one group: its doors, this phone's keys in it, its epochs and books. */
    private class Keys(first: String, c: Context) {
        /**
         * The public channel never uses the ring: group and receipts below go straight to the
         * door's crypto, and loadRing, rekeyIfDue and learn's join check all skip it.
         */
        val isPublic = first == GroupCrypto.PUBLIC_CODE
        /**
         * Replaced only by moveDoor, inside synchronized(k), when a rekey has moved the group to a
         * new code; readers take it without a lock.
         */
        @Volatile var door = Door(first)
        /**
         * Earlier doors the group still listens at: see() tries their rekey mailboxes and
         * relayScopes subscribes to their mailboxes. compact drops a door once no remaining epoch
         * came through it.
         */
        @Volatile var oldDoors: List<Door> = emptyList()
        /** The group's current code: the door's, which changes when the group moves. */
        val code: String get() = door.code
        /** The group's id; it stays when the group moves to a new door. */
        val id: String = originOf(c, door.id)
        /**
         * Signing keys are looked up by the group id, not by the door, so the member id below
         * stays the same across door moves.
         */
        val pair: KeyPair = MemberKeys.forGroup(id)
        val pub: ByteArray = P256.compress(pair.public)
        /**
         * The member id that epochs, receipts, introductions and the known map use for this phone,
         * derived from the compressed public key.
         */
        val me: String = P256.memberId(pub)
        fun sign(msg: ByteArray): ByteArray = P256.sign(pair.private, msg)
        /**
         * This phone's encryption keys for the group: makeRekey seals this phone's own part to
         * their current public halves, and acceptRekey opens incoming parts with encs.open.
         */
        val encs = EncKeys(c, id)
        val encPub: ByteArray get() = encs.currentPub()
        val ring = Keyring()
        /** Members' keys by member id; also the lock for itself. */
        val known = HashMap<String, Known>()
        /**
         * Before any epoch exists (for example while joining), a private group falls back to the
         * door's crypto; once the ring has a current epoch, that epoch's crypto seals and opens
         * messages.
         */
        val group: GroupCrypto get() = if (isPublic) door.crypto else ring.currentOrNull()?.group ?: door.crypto
        val receipts: GroupCrypto get() = if (isPublic) door.receipts else ring.currentOrNull()?.receipts ?: door.receipts
        val intros: GroupCrypto get() = door.intros
        /**
         * Empty until the ring has a current epoch.
         */
        val members: List<String> get() = ring.currentOrNull()?.members ?: emptyList()
        /** Whether this phone holds a key that lists it. */
        val joined: Boolean get() = me in ring.everyone()
        /**
         * Number and rank of the epoch that removed this phone. acceptRekey writes it to
         * removedAt.<id> as number:rank:by, loadRing reads it back, and a later epoch that takes
         * this phone back clears it.
         */
        @Volatile var removedAt: Pair<Long, Int>? = null
        @Volatile var removedBy: String? = null
        val removed get() = removedAt != null
        @Volatile var closed = false
        /**
         * Zero means not rejoining. setRejoining keeps it under rejoining.<id>; it is cleared when
         * a message from another member dated at or after it arrives, or when a new key from
         * another member becomes current.
         */
        @Volatile var rejoiningSince = 0L
        val rejoining get() = rejoiningSince > 0L
        /**
         * Set by acceptRekey when an epoch lists this phone but its part doesn't open;
         * answerLeftOut then rekeys until a later epoch passes it or the tries run out.
         */
        @Volatile var leftOut: LeftOut? = null
        /**
         * observeTimer swaps watch inside this lock; scheduleDue, cleanUpIfTimed and sweepQuiet
         * read the volatile field without it.
         */
        val watchLock = Any()
        @Volatile var watch = Disappear.Watch()
        /**
         * The leave book and the quiet book are each their own lock; leavingOf and quietOf hand
         * out copies taken inside it, and changeLeaving and changeQuiet make every change there.
         */
        val leaveBook = LeaveBook()
        val quietBook = QuietBook()
        /** This phone's own wait past the weekly rekey, so the admins don't all rekey at once. */
        val weeklyDelay: Long = ((id + me).hashCode().toLong() and 0x7fffffff) % Keyring.MAX_DELAY_MS
    }

    /**
     * Upper bound, in milliseconds, of the random delay ackTimer adds before flushAcks once a
     * batch of receipts is due.
     */
    private const val ACK_SPREAD_MS = 20_000
    const val BOARD = "board"
    /**
     * Capacity of the hand-off list; markHandedOff trims handedOffOver back to the ids this list
     * still holds.
     */
    private const val HANDED_OFF_MAX = 2000
    // Three days.
    private const val INTRO_EVERY = 3 * 24 * 60 * 60_000L
    /**
     * learn removes one entry that is neither the id being learned nor a current member each time
     * a group's known map grows past this.
     */
    private const val MAX_KNOWN = 500
    /**
     * introduction() rejects a name longer than this in UTF-8 bytes, so a whole introduction is
     * refused rather than truncated.
     */
    private const val MAX_NAME_BYTES = 200
    /**
     * compact asks StoreCap.everyone which public packets to drop once their count passes this.
     */
    private const val MAX_PUBLIC = 2000
    /**
     * Every packet made through the GroupCrypto.packet helper below starts with this ttl.
     */
    const val MAX_TTL = 16
    /**
     * One day: canMakeKey passes it to SecurityWords.keyOldEnough together with the current
     * epoch's start.
     */
    const val NEW_KEY_AFTER_MS = 24 * 60 * 60_000L
    private const val OVER_PREF = "handedOffOver"
    /**
     * scan replays only packets newer than this to the router, and compact drops unreadable and
     * door entries older than it.
     */
    private const val WEEK = 7 * 24 * 60 * 60_000L

    /**
     * active, others and publicKeys are the groups see() tries, in that order; savedGroupsChanged
     * swaps active and others together inside the messages lock.
     */
    @Volatile private var active: Keys? = null
    /**
     * Set at the end of savedGroupsChanged. compact, keepLess and compactIfFull do nothing before
     * it, while packets of groups not loaded yet may still be indexed as unreadable.
     */
    @Volatile private var allKeys = false
    private var app: Context? = null
    /**
     * Set by compactIfFull when it queues a compaction and cleared at the end of compact, so a
     * full store queues one pass at a time.
     */
    @Volatile private var compacting = false
    private var db: SQLiteDatabase? = null
    /**
     * Byte total and count of DOOR entries, kept in step by save and forgetStored and recounted in
     * applyLoaded; StoreCap.doorFull compares them with its cap.
     */
    private var doorBytes = 0L
    private var doorCount = 0
    /**
     * Time of the armed expiry callback, or 0 when none is armed; scheduleDue sets it under
     * dueLock, and the posted callback compacts only if the value still matches.
     */
    @Volatile private var dueAt = 0L
    /**
     * Uptime of the first ack in the current batch; lastAck holds the latest one. ackTimer uses
     * both to decide when the batch is due.
     */
    private var firstAck = 0L
    /**
     * Set by the first resendHelpOnce of a run, so help check-ins are looked at once per run.
     */
    @Volatile private var helpLookedAt = false
    /**
     * The history key once read or made; getHistoryKey fills it inside historyLock and returns it
     * without locking afterwards.
     */
    @Volatile private var historyKeyHeld: ByteArray? = null
    /**
     * Sum of every index entry's size (cipher size plus 18), kept in step by save and forgetStored
     * and recounted in applyLoaded.
     */
    private var indexBytes = 0L
    private var lastAck = 0L
    /**
     * Code of a group being left, set by leave and cleared in its finally block; post, canTell,
     * removeLeaver and resendHelpOnce refuse that group meanwhile.
     */
    @Volatile private var leaving: String? = null
    private var publicKeys: Keys? = null
    /** Offset added to the wall clock for the quiet clocks; see [quietNow]. */
    @Volatile var quietAhead = 0L
    /** Receives the groups' quiet clocks to arm; disarmed on [halt]. */
    @Volatile var quietOut: QuietOut? = null
    /**
     * delivery() reports Waiting only for own messages dated at or after this time.
     */
    private var startedAt = 0L

    /**
     * Main-thread handler for every timer: hourly checks, expiry callbacks, ack batching, delayed
     * answers and quiet passes.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * One thread, so store work, rekeys, compactions and quiet passes queued here run one after
     * another in the order queued.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Packets whose sender's key isn't known yet, filed by group and sender; resolve drains them
     * when an introduction brings the key, and forgetStored and leaveNow drop them.
     */
    private val unchecked = KeyWait<Keys, Pending>()
    /// Messages typed into a group before this phone could open any of its keys. They go out once
    /// a key for the group is added.
    private val waiting = HashMap<String, MutableList<Waiting>>()
    private val rnd = SecureRandom()
    /**
     * Set while a rescan queued by onDeliver is pending, so rekeys arriving in the meantime share
     * that one rescan.
     */
    private val rescanQueued = AtomicBoolean()
    /**
     * Keys by group code, guarded by its own lock; keys() fills it, moveDoor re-files an entry
     * under the new code and leaveNow removes it.
     */
    private val keyCache = HashMap<String, Keys>()
    @Volatile private var others: List<Keys> = emptyList()
    /**
     * Code of the group the screen shows; snapshot filters on it and post falls back to it when no
     * group is given.
     */
    @Volatile private var activeCode = ""

    /** Random 6-byte id in hex, fresh on every run. */
    val linkId: String = ByteArray(6).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /**
     * Shown rows kept in time order. synchronized(messages) also guards index, kept, shownAs,
     * deliveries, reactions and the gone list, and leaveNow and moveDoor take it before other
     * locks.
     */
    private val messages = ArrayList<Message>()
    /**
     * Ids present in messages, so a repeated row is spotted without scanning the list.
     */
    private val messageIds = HashSet<String>()
    /**
     * Maps a message's mark to the row id it is shown under; a second packet carrying the same
     * mark counts as already shown.
     */
    private val shownAs = HashMap<String, String>()
    private var deliveries = Deliveries()
    private var reactions = Reactions()
    /**
     * Row id to StoreCap entry, mirroring table p; the kind decides what compact may drop and what
     * counts toward the door share.
     */
    private var index = HashMap<String, StoreCap.Entry>()
    /**
     * Packets that can expire, by row id: arrival time (-1 while an own packet waits for its first
     * hand-off), packet time and group id.
     */
    private val kept = HashMap<String, KeepLess.Held>()
    /**
     * Router keys of packets dropped by high-risk mode or a group's timer; onDeliver only carries
     * such packets on, and scan indexes them as unreadable without opening them.
     */
    private val gone = GoneList()
    /**
     * Group id to the last time an admin was told of a join request; Joining.alertDue spaces the
     * alerts out.
     */
    private val joinAlertAt = HashMap<String, Long>()
    /**
     * Lock for mine, myReceipts, receiptIds, handedOff and handedOffOver.
     */
    private val ids = Any()
    /**
     * Router keys of receipts and off-radio packets; route never offers these to the LoRa or
     * MeshCore links.
     */
    private val receiptIds = RecentIds(20000)
    /**
     * Packet ids of this phone's own messages; markHandedOff records hand-offs only for ids in
     * here.
     */
    private val mine = HashSet<String>()
    /**
     * Ids of this phone's own receipts, intros, rekeys, reactions and notices; route counts them
     * as ours and starts their expiry clock on hand-off.
     */
    private val myReceipts = HashSet<String>()
    /**
     * Own ids already handed to a link, saved to prefs as a comma-separated list by markHandedOff
     * and restored by start.
     */
    private var handedOff = RecentIds(HANDED_OFF_MAX)
    /**
     * Own id to the saved record of the link it first left over; journey() parses it back for the
     * screen.
     */
    private val handedOffOver = HashMap<String, String>()
    @Volatile private var fromRelays = FromRelays()
    /**
     * Received packets still to be confirmed: packet id, group keys and how the packet travelled;
     * flushAcks turns them into receipt batches per group.
     */
    private val pendingAcks = ArrayList<Triple<String, Keys, Journey.Note?>>()

    @Volatile
    var nearbyNodes: () -> Set<String> = { emptySet() }

    var deviceId: String = ""
        private set
    var name: String = ""
        private set
    var transportStatus: String = "Starting\u2026"

    private val dueLock = Any()
    private val historyLock = Any()
    /**
     * Group id to the id of the leave note sent; makeRekey refuses to make a key for any group
     * listed here until untold clears it.
     */
    private val told = HashMap<String, String>()
    /**
     * Codes left while no router ran; start refuses such a code until leftColdBlocks finds the
     * group saved again.
     */
    private val leftCold = HashSet<String>()
    /**
     * Set while quietChanged has a pass queued, so a burst of changes leads to one pass.
     */
    private val quietQueued = AtomicBoolean()
    /**
     * Posted by quietPassNow for the next due moment; removed and reposted on every pass, so one
     * such timer is pending at a time.
     */
    private val quietTimer = Runnable { quietPass() }

    @Volatile
    var router: MeshRouter? = null
        private set

    /**
     * Set by halt or stopping and never cleared again; nearly every entry point returns early once
     * it is set.
     */
    @Volatile
    var stopped = false
        private set

    /**
     * Link for peers that no named link owns; route drops the packet when it is unset.
     */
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

    /**
     * Words describing why the store couldn't open, set by start and cleared once the store opens.
     */
    @Volatile
    var storeProblem: String? = null
        internal set

    /** Start the engine under a name and a group code. */
    @Synchronized
    fun start(c: Context, name: String, code: String) {
        // start runs once per engine: a running router or a stopped engine makes it return at
        // once.
        if (router != null || stopped) return
        // A group left while no router ran blocks startup under its code until it is saved again.
        if (leftColdBlocks(c, code)) return
        app = c.applicationContext
        val prefs = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)
        // Read before the device id is made, so the migration below can tell a fresh install,
        // which has no earlier groups, from an existing one.
        val hadDevice = prefs.contains("device")
        // A 12-character device id, made once and kept.
        val id = prefs.getString("device", null) ?: UUID.randomUUID().toString().take(12).also {
            prefs.edit().putString("device", it).apply()
        }
        this.deviceId = id
        this.name = name
        startedAt = System.currentTimeMillis()

        // The hand-off list and its link records are restored inside the ids lock before any
        // packet moves.
        synchronized(ids) {
            handedOff = RecentIds(
                HANDED_OFF_MAX,
                prefs.getString("handedOff", "")!!.split(',').filter { it.isNotEmpty() }
            )
            handedOffOver.clear()
            handedOffOver.putAll(parseOver(prefs.getString(OVER_PREF, "") ?: ""))
        }

        // The store is opened once; on failure the reason is shown and start returns before any
        // router exists, so the engine stays unstarted and start can be called again.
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
        // The gone list is loaded before scan, so scan indexes gone packets as unreadable instead
        // of opening them.
        loadGone()
        // Clocks still kept in the old plain column are sealed under the history key as soon as
        // the store is open.
        sealPlainClocks()

        // One-time migration: existing groups count as founded, and old intro times are dropped.
        if (!prefs.getBoolean("v06", false)) {
            // Only a phone that already had a device id can hold groups from before; their codes
            // are added to the founded set.
            val inDevice = if (hadDevice)
                (listOfNotNull(Groups.current(c)) + Groups.others(c)).map { it.code }.toSet()
            else emptySet()
            Groups.setFounded(c, Groups.founded(c) + inDevice)
            prefs.edit()
                .putBoolean("v06", true)
                .apply {
                    for (k in prefs.all.keys.filter { it.startsWith("introAt.") }) remove(k)
                }
                .apply()
        }

        // The public channel's keys load first; both calls read tables k and q, which is why the
        // store is opened above.
        publicKeys = keys(GroupCrypto.PUBLIC_CODE)
        val keys = keys(code)
        activeCode = code
        active = keys

        // Read before the router exists: the same Loaded fills the shown rows and seeds the
        // router's replay list and seen keys.
        val loaded = scan()
        synchronized(messages) {
            applyLoaded(loaded)
        }

        val f = FromRelays(prefs.getString("fromRelays", "") ?: "")
        fromRelays = f
        // halt may have run while the store was read; then no router or link is started.
        if (stopped) return

        // send goes to route, arrivals to onDeliver and raised ttls to onRaised; Nostr peers are
        // exempt from the per-minute limit.
        val newRouter = MeshRouter(
            send = ::route,
            deliver = ::onDeliver,
            minCipher = MeshRouter.MIN_SEALED,
            maxPerMinute = MeshRouter.LINK_PER_MINUTE,
            unlimited = NostrLink.Companion::owns,
            raised = ::onRaised
        )
        // Packets first heard from a relay are marked as coming over nostr.
        newRouter.restore(loaded.recent, loaded.seen) { key -> if (f.contains(key)) NostrLink.PEER else "" }
        // Published only after restore, so route and onDeliver run against a router that already
        // knows the stored packets.
        router = newRouter
        if (prefs.getBoolean("wifiNetwork", true)) setWifi(true)
        if (prefs.getBoolean("internet", true)) setInternet(true)
        notifyUi()
        // The remaining saved groups are loaded on the io thread; that call also sets allKeys and
        // runs the first compaction and quiet pass.
        io.execute { savedGroupsChanged(code) }

        // Starts the hourly chain of checks.
        hourly()
    }

    /** Runs the periodic checks on the io thread once an hour. */
    private fun hourly() {
        // Each run schedules the next, so one chain runs per start; halt drops it together with
        // every other main-thread callback.
        main.postDelayed({
            io.execute {
                // Rekeys, removals and leaves first, then compaction of the store, then the quiet
                // clocks.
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
        // The public channel is not in this list, so it is never rekeyed here.
        for (k in listOfNotNull(active) + others) {
            rekeyIfDue(k)
            finishRemovals(k)
            finishLeaves(k)
            answerLeftOut(k)
        }
    }

    /** Makes a new key epoch when the weekly one is due; marks the chat rejoining if it was overdue. */
    private fun rekeyIfDue(k: Keys) {
        // A group without a current epoch (still joining) has nothing to rotate.
        val era = k.ring.currentOrNull() ?: return
        val now = clock()
        // Public groups and groups this phone was removed from never rekey on the weekly schedule.
        if (k.isPublic || k.removed || !Keyring.weeklyDue(era.since, now, k.weeklyDelay)) return
        // Worked out before makeRekey, because the new epoch replaces the one whose age is being
        // checked.
        val behind = Keyring.overdue(era.since, now)
        // Only a successful rekey of a key that was already overdue marks the chat rejoining from
        // now.
        if (makeRekey(k, emptyList(), null) && behind) {
            setRejoining(k, System.currentTimeMillis())
        }
    }

    /**
     * Wall clock used for epochs, timers and held packets; quietNow adds quietAhead on top for the
     * quiet clocks.
     */
    private fun clock(): Long = System.currentTimeMillis()

    /** Records when the chat started rejoining, and keeps it in the prefs. */
    private fun setRejoining(k: Keys, since: Long) {
        // An unchanged value leads to no write and no refresh.
        if (k.rejoiningSince == since) return
        k.rejoiningSince = since
        app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)?.edit()?.putLong("rejoining." + k.id, since)?.apply()
        notifyUi()
    }

    /** Router key for a packet id; ids longer than 16 characters already are one, shorter ones are looked up in the store. */
    internal fun packetKey(id: String): String? {
        // Ids of 16 characters or fewer are row ids: the router key is rebuilt from the stored
        // time and cipher. A missing row or a read error gives null.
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
        // Any running link is stopped first, so switching on again restarts it with the current
        // Tor, relay and battery settings; setTor and setBatterySaver rely on this.
        nostr?.stop()
        nostr = null
        // Tor is used only when it is enabled and no debug relays are set.
        val onTor = Tor.enabled(p) && DebugTools.relays(p) == null
        if (on) {
            val nl = NostrLink(
                p, { router }, ::relayScopes,
                ::notifyUi, onTor, ::markHandedOff,
                ::packetKey, fromRelays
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
        // Only a running link is restarted; otherwise the new Tor setting applies when the link is
        // next switched on.
        if (nostr != null) {
            setInternet(true)
        } else {
            notifyUi()
        }
    }





    /** Relay scopes: each private group's mailboxes, plus a global scope for the public mailbox. */
    internal fun relayScopes(): List<NostrLink.Scope> {
        // One scope per loaded private group; the public channel gets the extra scope at the end.
        val all = (listOfNotNull(active) + others).filter { !it.isPublic }
        // Each scope lists the mailbox of every epoch's group crypto plus every current and old
        // door, without repeats: two epochs and one old door give up to four mailboxes.
        return all.map {
            NostrLink.Scope(
                it.id,
                (it.ring.all().map { m -> m.group.mailbox } +
                        (it.oldDoors + it.door).map { d -> d.crypto.mailbox }).distinct(),
            )
        } + NostrLink.Scope("", listOf(Nostr.PUBLIC_MAILBOX))
    }


    @Synchronized
    fun setWifi(on: Boolean) {
        if (stopped) return
        val ctx = app ?: return
        ctx.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit().putBoolean("wifiNetwork", on).apply()
        // A link is made only when none runs, and it is started on the main thread.
        if (on && wifi == null) {
            val w = WifiLink(ctx, linkId, { router }, ::notifyUi)
                .also { main.post { it.start(); notifyUi() } }
            wifi = w
        }
        if (!on) {
            // Stopping is posted to the main thread while the field is cleared at once, so route
            // stops reaching the link right away.
            wifi?.let { main.post { it.stop() } }; wifi = null; notifyUi()
        }
    }

    fun switchGroup(code: String) {
        if (stopped) return
        // Pending receipts go out before the switch; savedGroupsChanged then reloads the groups
        // around the new code on the io thread.
        flushAcks()
        activeCode = code
        io.execute { savedGroupsChanged(code) }
    }

    fun rename(newName: String) {
        if (stopped) return
        // Trimmed and cut to 40 characters; a blank name keeps the old one.
        name = newName.trim().take(40).ifEmpty { name }
        notifyUi()
    }

    /** All key material for one group, loaded once and cached. */
    private fun keys(code: String, follow: Boolean = true): Keys {
        // A cached group is returned at once; nothing is read from the store or the vault.
        synchronized(keyCache) { keyCache[code] }?.let { return it }
        val k = Keys(code, app!!)
        // If the vault remembers a newer door for this group, that code is loaded instead, and
        // follow = false stops after one step. Example: asking for code A whose group now lives at
        // B returns B's keys, cached under B.
        if (follow) movedTo(k)?.let { return keys(it, follow = false) }
        // Known peers load first, then the ring (which may make epoch 1 and restore the saved
        // timer and leave book), then the quiet clocks.
        loadKnown(k); loadRing(k); loadQuiet(k)
        // Cached under the code that was loaded, which after a move is the live door's code.
        synchronized(keyCache) { keyCache[code] = k }
        return k
    }

    /** The current door, if the remembered one differs from the URL's. */
    private fun movedTo(k: Keys): String? {
        val app = this.app ?: return null
        // The vault keeps door.<group id> as the group's current code.
        val remembered = Vault.get(app, "door.${k.id}")?.toString(Charsets.UTF_8) ?: return null
        // Only a different code that is still among the saved groups counts as a move.
        return remembered.takeIf { it != k.code && Groups.find(app, it) != null }
    }

    /** Loads the group's known peers from the database. */
    private fun loadKnown(k: Keys) {
        // Stored peers are keyed by the group id, so they survive door moves.
        db?.rawQuery(
            "SELECT id, pub, enc, encAt, pq FROM k WHERE grp = ?",
            arrayOf(k.id),
        )?.use { c ->
            while (c.moveToNext()) {
                val pub = c.getBlob(1)
                val enc = if (c.isNull(2)) null else c.getBlob(2)
                val pq = if (c.isNull(4)) null else c.getBlob(4)
                // A row whose key doesn't decompress is skipped; names stay empty until an
                // introduction carries one.
                val key = P256.decompress(pub) ?: continue
                synchronized(k.known) { k.known[c.getString(0)] = Known(pub, key, enc, "", c.getLong(3), pq) }
            }
        }
    }

    private fun loadRing(k: Keys) {
        val app = this.app ?: return
        // The public channel keeps no epochs.
        if (k.isPublic) return
        Vault.get(app, "epochs.${k.id}")?.let {
            // A parse failure stops reading; epochs already added stay in the ring.
            runCatching {
                val list = JSONArray(it.toString(Charsets.UTF_8))
                for (i in 0 until list.length()) {
                    val o = list.getJSONObject(i)
                    // Short field names match those saveRing writes; missing optional fields get
                    // defaults (rank Int.MAX_VALUE, taken equal to made, flags false).
                    k.ring.add(Keyring.Epoch(
                        o.getLong("n"), o.getLong("made"),
                        Hex.decode(o.getString("s")), o.getStrings("m"),
                        o.getStrings("a"), o.sOrNull("c"), o.sOrNull("v"),
                        o.sOrNull("r"), o.sOrNull("b"), o.optInt("k", Int.MAX_VALUE),
                        taken = o.optLong("t", o.getLong("made")), timerRaw = o.iOrNull("tr"),
                        timerSetHere = o.optBoolean("th", false), timer = o.iOrNull("tv"),
                        timerBy = o.sOrNull("tb"), timerCounts = o.optBoolean("tc", false),
                    ))
                }
            }
        }
        // Message keys saved per epoch.
        Vault.get(app, "mkeys.${k.id}")?.let {
            // Records are a UTF id, an int length and the encoded keys, in the format
            // saveMessageKeys writes; keys that don't decode are skipped.
            runCatching {
                val stream = it.inputStream()
                val data = java.io.DataInputStream(stream)
                val keys = HashMap<String, MessageKeys>()
                while (data.available() > 0) {
                    val id = data.readUTF(); val len = data.readInt()
                    val bytes = ByteArray(len); data.readFully(bytes)
                    MessageKeys.decode(bytes)?.let { keys[id] = it }
                }
                // Each epoch takes the keys saved under its id, or else under its hash.
                k.ring.all().forEach { e -> (keys[e.id] ?: keys[e.hash])?.let { e.messageKeys = it } }
            }
        }
        // Restore the saved parts of a joined group's ring.
        if (k.joined) Vault.get(app, "parts.${k.id}")?.let {
            // The saved parts are one comma-separated string, written by saveParts.
            k.ring.restoreParts(it.toString(Charsets.UTF_8).split(',').filter { p -> p.isNotEmpty() })
        }
        // Old addresses: epochs whose code changed are doors we still listen at.
        k.oldDoors = k.ring.all().mapNotNull { e -> e.via }.distinct()
            .filter { it != k.code }.map { Door(it) }
        // Remember the current code as this group's door once the last move led here.
        k.ring.lastMove().let { move ->
            if (move?.code == k.code && Vault.get(app, "door.${k.id}") == null)
                // Written only when no door is stored yet, so an existing record is never
                // overwritten here.
                Vault.put(app, "door.${k.id}", k.code.toByteArray())
        }
        val prefs = app.getSharedPreferences("mesh", Context.MODE_PRIVATE)
        // Saved by acceptRekey as number:rank:by; the remover part may be missing.
        prefs.getString("removedAt.${k.id}", null)?.split(':')?.let {
            k.removedAt = it[0].toLong() to it[1].toInt()
            k.removedBy = it.getOrNull(2)
        }
        k.rejoiningSince = prefs.getLong("rejoining.${k.id}", 0)
        // A closed group also closes its ring.
        if (prefs.getBoolean("closed.${k.id}", false)) { k.closed = true; k.ring.closed = true }
        // A group founded on this device gets its first epoch here.
        if (!k.joined && k.code in Groups.founded(app)) {
            // Epoch 1 lists only this phone, as member and admin, with a fresh random 32-byte
            // secret and the timer set to off here.
            k.ring.add(Keyring.Epoch.fresh(1, System.currentTimeMillis(),
                ByteArray(32).also(rnd::nextBytes), listOf(k.me), listOf(k.me),
                by = k.me, rank = Keyring.BY_ADMIN, timerRaw = 0, timerSetHere = true, timerCounts = true))
            saveRing(k)
            // Removed from the founded set, so epoch 1 is made once.
            Groups.setFounded(app, Groups.founded(app) - k.code)
            DebugTools.log("epoch 1 made for a group founded here")
        }
        // Disappearing messages: restore the saved watch, then check the timer.
        prefs.getString("timer.${k.id}", null)?.let { Disappear.Watch.parse(it) }
            ?.let { w -> synchronized(k.watchLock) { k.watch = w } }
        // Compares the restored watch with the ring's timer now that both are loaded.
        observeTimer(k, clock())
        // Restore the saved leave book.
        prefs.getString("leaving.${k.id}", null)?.split('\n')?.let { lines ->
            LeaveBook.parse(lines)?.let { book -> synchronized(k.leaveBook) {
                // The parsed records and removals are merged into the group's book inside its
                // lock; a book that doesn't parse is ignored.
                k.leaveBook.records.putAll(book.records); k.leaveBook.removals.putAll(book.removals) } }
        }
    }

    private fun JSONObject.getStrings(key: String) =
        getJSONArray(key).let { a -> List(a.length()) { a.getString(it) } }
    /**
     * saveRing writes missing strings as empty values, so an empty value reads back as null.
     */
    private fun JSONObject.sOrNull(key: String) = optString(key).takeIf { it.isNotEmpty() }
    private fun JSONObject.iOrNull(key: String) = if (has(key)) getInt(key) else null

    /** A copy of the group's leave book. */
    private fun leavingOf(k: Keys): LeaveBook = synchronized(k.leaveBook) { k.leaveBook.copy() }

    private fun changeLeaving(k: Keys, change: (LeaveBook) -> Boolean): Boolean {
        // The change runs inside the book's lock; only a change that returns true is saved, from
        // the book's saved lines taken inside the same lock.
        val shares = synchronized(k.leaveBook) { if (change(k.leaveBook)) k.leaveBook.saved else null }
            ?: return false
        // After a stop the change still counts but is not written.
        if (stopped) return true
        app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)?.edit()?.let { p ->
            if (shares.isEmpty()) p.remove("leaving.${k.id}")
            else p.putString("leaving.${k.id}", shares.joinToString("\n"))
            p.apply()
        }
        return true
    }

    private fun saveMessageKeys(k: Keys) {
        val app = this.app ?: return
        // Written inside synchronized(k), the lock moveDoor also takes; epochs without message
        // keys are left out.
        synchronized(k) {
            val bytes = ByteArrayOutputStream()
            val data = java.io.DataOutputStream(bytes)
            for (e in k.ring.all()) e.messageKeys?.encode()?.let {
                data.writeUTF(e.id); data.writeInt(it.size); data.write(it)
            }
            Vault.put(app, "mkeys.${k.id}", bytes.toByteArray())
        }
    }




private fun saveRing(k: Keys) {
        // Message keys are saved first, then the epochs as JSON, then the opened parts.
        saveMessageKeys(k)
        val ctx = app ?: return
        val arr = JSONArray()
        // Timers worked out by the ring, by epoch id, saved alongside each epoch's raw timer
        // fields.
        val timers = k.ring.timers()
        // The secret goes out as lowercase hex, and null strings are written empty for loadRing's
        // sOrNull.
        k.ring.all().forEach { e ->
            arr.put(
                JSONObject()
                    .put("n", e.number).put("made", e.made)
                    .put("s", e.secret.joinToString("") { "%02x".format(it) })
                    .put("m", JSONArray(e.members)).put("a", JSONArray(e.admins))
                    .put("c", e.code ?: "").put("v", e.via ?: "")
                    .put("r", e.removes ?: "").put("b", e.by ?: "")
                    .put("k", e.rank).put("t", e.taken)
                    .apply { e.timerRaw?.let { put("tr", it) }
                             // Optional fields are written only when set, and loadRing's defaults
                             // fill them back in.
                             if (e.timerSetHere) put("th", true)
                        timers[e.id]?.let { t ->
                            t.seconds?.let { put("tv", it.toInt()) }
                            t.by?.let { put("tb", it) }
                            if (t.counts) put("tc", true)
                        }
                    }
            )
        }
        Vault.put(ctx, "epochs.${k.id}", arr.toString().toByteArray())
        saveParts(k)
}

private fun saveParts(k: Keys) {
    val ctx = app ?: return
    k.ring.partsToSave()
    // The opened parts are saved as one comma-separated string; loadRing restores them only for a
    // joined group.
    Vault.put(ctx, "parts.${k.id}", k.ring.openedParts().joinToString(",").toByteArray())
}

    /** Remembers that this phone founded the group with this code. */
    fun found(c: Context, code: String) {
        // Founding is remembered per code; loadRing makes epoch 1 the first time the group loads
        // on this phone.
        Groups.setFounded(c, Groups.founded(c) + code) }
    /** Is this phone still joining this private group? */
    fun joining(code: String?): Boolean {
    if (code == null) return false
    val k = synchronized(keyCache) { keyCache[code] }
    // True only for a cached private group whose ring doesn't list this phone yet; an unknown or
    // null code is not joining.
    return k != null && !k.isPublic && !k.joined }

    /** Pins of up to five admins' public keys, joined together, for checking an invite. */
    fun invitePins(code: String): String? {
        val k = held(code) ?: return null
        // Admins come in the current epoch's order; without an epoch the list is empty.
        val admins = k.ring.currentOrNull()?.admins ?: emptyList()
        // This phone's own key stands for itself; admins not yet introduced are skipped.
        val keys = admins.mapNotNull { a ->
            if (a == k.me) k.pub
            else synchronized(k.known) { k.known[a]?.pub }
        }
        // At most five pins, joined with no separator.
        return keys.take(5).joinToString("") { Invite.pin(it) }
    }

    /** Whether this phone was removed from the group. */
        fun removed(code: String?) = held(code)?.removed ?: false

    /** The invite is closed, and this phone is not (fully) in the group. */
    fun inviteClosed(code: String?): Boolean {
        val k = held(code) ?: return false
        // Closed, and either not joined or still rejoining.
        return k.closed && (!k.joined || k.rejoining) }

    /** Whether this phone is rejoining the group. */
    fun rejoining(code: String?) = held(code)?.rejoining ?: false

    private fun held(code: String?): Keys? {
        // held never loads a group: only keys already in the cache are returned.
        if (code == null) return null
        synchronized(keyCache) {
            return keyCache[code]
        }
    }

    /** This phone's id becomes its id in the group; web ids lose their prefix. */
    private fun memberId(k: Keys, id: String): String =
        if (id == deviceId) k.me else id.removePrefix("web-")

    /** Do the current keys say this person is an admin? */
    fun isAdmin(code: String?, id: String): Boolean {
        val k = held(code) ?: return false
    // The device id maps to this phone's member id, and a web- prefix is dropped before the
    // lookup.
    return memberId(k, id) in (k.ring.currentOrNull()?.admins ?: emptyList())
}

    /** Is this person among the group's members? */
    fun inGroup(code: String?, id: String): Boolean {
        val k = held(code) ?: return false
    return memberId(k, id) in k.members
}

    /** Other members with their display names. */
    fun otherMembers(code: String?): List<Pair<String, String>> {
        val k = held(code) ?: return emptyList()
    return synchronized(k.known) {
        // Names come from introductions; a member not yet introduced shows an empty name.
        k.members.filter { it != k.me }.map { it to (k.known[it]?.name ?: "") }
    }
}

    /** Number of members in the group. */
    fun memberCount(code: String?): Int =
        held(code)?.members?.size ?: 0

    /** When the current key was made; null for public groups or without a key. */
    fun keySince(code: String?): Long? {
        // Public groups and groups without a current epoch give null.
        return held(code)
            ?.takeIf { !it.isPublic }?.ring?.currentOrNull()?.since
    }

    /** Can this phone make a new key? Only an admin of a private group it
     *  wasn't removed from, once the current key is a day old and not too
     *  soon after its own last one. */
    fun canMakeKey(code: String?): Boolean {
        val k = held(code) ?: return false
        // Without a current epoch no key can be made.
        val epoch = k.ring.currentOrNull() ?: return false
        val now = clock()
        // keyOldEnough judges the age from the epoch's start and NEW_KEY_AFTER_MS, and tooSoon
        // limits how often this phone itself rekeys.
        return !stopped && !k.isPublic && !k.removed && k.me in epoch.admins
            && SecurityWords.keyOldEnough(epoch.since, now, NEW_KEY_AFTER_MS)
            && !k.ring.tooSoon(k.me, now)
    }

    /** Makes a new key in the background; the result is null when it isn't allowed. */
    fun newKey(code: String?, done: (Boolean?) -> Unit) {
        io.execute {
            val k = held(code)
            // done receives null when the rekey isn't allowed, otherwise whether makeRekey
            // succeeded.
            val ok = if (k != null && canMakeKey(code)) makeRekey(k, emptyList(), null) else null
            main.post { done(ok) }
            notifyUi()
        }
    }

    /** Make someone an admin, with a new key that lists them among the admins. */
    fun makeAdmin(code: String?, id: String, done: (Boolean?) -> Unit) =
        adminChange(code, id, done) { k, m, cur ->
            m !in cur.admins && makeRekey(k, emptyList(), null, admins = cur.admins + m)
        }

    /** Remove a member, with a new key that leaves them out. */
    fun remove(code: String?, id: String, done: (Boolean?) -> Unit) =
        adminChange(code, id, done) { k, m, _ ->
            m != k.me && makeRekey(k, emptyList(), null, remove = m)
        }

    /** Runs an admin action in the background, only when this phone is an
     *  admin and the target is a member. */
    private fun adminChange(
        code: String?, id: String, done: (Boolean?) -> Unit,
        act: (Keys, String, Keyring.Epoch) -> Boolean,
    ) {
        io.execute {
            val k = held(code)
            val cur = k?.ring?.currentOrNull()
            val m = k?.let { memberId(it, id) }
            // Every check and the action run on the io thread; done gets false when any check or
            // the rekey fails.
            val ok = k != null && cur != null && m != null && !k.removed
                && k.me in cur.admins && m in cur.members && act(k, m, cur)
            main.post { done(ok) }
            notifyUi()
        }
    }

    /** History lines for the group: leaves, joins, new admins, removals and
     *  timer changes, each with its time. */
    fun groupLines(
        code: String?
    ): List<Pair<Long, String>> {
    // Unknown codes have no history lines.
    val k = held(code) ?: return emptyList()

    /** A known, non-empty name, or "Someone". */
    fun displayName(m: String?): String =
        synchronized(k.known) { k.known[m]?.name }
            ?.takeIf { it.isNotEmpty() } ?: "Someone"
    // subject and object_ differ from displayName only for this phone, which reads as You or you.
    fun subject(m: String?): String =
        if (m == k.me) "You" else displayName(m)
    fun object_(m: String?): String =
        if (m == k.me) "you" else displayName(m)

    val timers = k.ring.timers()
    // A copy of the leave book, so the sweep below never changes the saved one; the public channel
    // uses an empty book.
    val book = if (k.isPublic) LeaveBook() else leavingOf(k)
    val cur = k.ring.currentOrNull()
    if (cur != null) {
    val all = k.ring.all()
    // Sweeps the copy the way sweepLeaving sweeps the real book: against current members, the won
    // epoch that removes each member, and the held epoch ids.
    book.sweep({ it in cur.members }, { m ->
        all.firstOrNull { it.removes == m && k.ring.won(it) }?.id
    }, all.map { it.id }.toHashSet(), System.currentTimeMillis())
}
        // Only an admin who wasn't removed sees the admin form of leave lines.
        val isAdmin = !k.removed && k.me in (k.ring.currentOrNull()?.admins ?: emptyList())
    // One line per remaining leave record, at the time of its note.
    val leaves = book.records.values.map {
            it.ts to LeaveWords.line(displayName(it.member), !isAdmin)
        }

    // Members per key; a key without members or roster keeps the previous ones.
    val cs = k.ring.lineEpochs()
    // Members per epoch id, after carrying earlier lists forward.
    val withId = mutableMapOf<String, List<String>>()
    var carried = emptyList<String>()
    cs.forEach { e ->
        carried = e.members.ifEmpty { e.roster }.ifEmpty { carried }
        withId[e.id] = carried
    }
    // Consecutive epochs are compared; each new member of the later one, other than this phone,
    // gets a joined line at its made time.
    val pairs = cs.zipWithNext().flatMap { (p, cur) ->
        val now = withId.getValue(cur.id)
        val before = withId.getValue(p.id)
        val joins = ((now - before.toSet()) - k.me).map {
            cur.made to "${displayName(it)} joined"
        }
        // Admins in the later epoch who weren't admins in the earlier one.
        val promos = (cur.admins - p.admins.toSet()).map {
cur.made to "${subject(cur.by)} made ${object_(it)} an admin"        }
        val remove = cur.removes?.let { m ->
            // a member who left gets the leave line, otherwise the removal line
cur.made to (book.removals[cur.id]?.let { r ->        if (r.member == m) LeaveWords.line(displayName(m), false)
            else "${subject(cur.by)} removed ${object_(m)}"
} ?: "${subject(cur.by)} removed ${object_(m)}")
        }
        // Timer lines compare the epoch's timer with the previous epoch's, as the comment below
        // lays out.
        val timer = timers[cur.id]?.seconds?.let { s ->
            val was = timers[p.id]
            // no line without the previous key's timer, when it didn't change, or when it stays off
            if (was == null || was.seconds == s || was.seconds == null && s <= 0) null
            else cur.made to GroupTimer.changeLine(s, timers[cur.id]?.by?.let { subject(it) })
        }
        // One epoch pair can yield several lines: joins, promotions, a removal and a timer change.
        joins + promos + listOfNotNull(remove) + listOfNotNull(timer)
    }
        // Leave lines come first, then key lines in epoch order; nothing is sorted here.
        return (leaves + pairs)
    }





    /* ---- disappearing messages ---- */

    /// The group's disappearing timer and who set it, as a name to show.
    fun timer(code: String?): Keyring.Timer {
        val k = held(code) ?: return Keyring.Timer(null, null)
        // Public groups and groups not yet joined have no known timer.
        if (k.isPublic || !k.joined) return Keyring.Timer(null, null)
        val t = k.ring.timer()
        // The setter reads as you for this phone, a known name, or an admin when the name is
        // unknown.
        val by = t.by
        val name = when {
            by == null -> null
            by == k.me -> "you"
            else -> synchronized(k.known) { k.known[by]?.name }?.takeIf { it.isNotEmpty() } ?: "an admin"
        }
        return Keyring.Timer(t.seconds, name, t.counts)
    }

    /// May this phone set the group's timer: an admin of the current epoch that isn't removed.
    fun canSetTimer(code: String): Boolean {
        val k = held(code) ?: return false
        // Only an admin of the current epoch who wasn't removed, while the engine runs.
        if (k.isPublic || k.removed || stopped) return false
        return k.ring.currentOrNull()?.admins?.contains(k.me) == true
    }

    fun setTimer(code: String, seconds: Int, done: (Boolean) -> Unit) = io.execute {
        var ok = false
        val k = held(code)
        if (k != null && canSetTimer(code)) {
            // Asking for the timer already in force succeeds without a rekey or notice.
            if (k.ring.timer().seconds == seconds) ok = true
            else if (makeRekey(k, emptyList(), null, timer = seconds)) {
                ok = true
                // The notice goes out only after the epoch carrying the new timer was made.
                sendTimerNotice(k, seconds)
            }
        }
        main.post { done(ok) }
        notifyUi()
    }

    // A group message announcing the new timer, which also carries the timer in its own field.
    private fun sendTimerNotice(k: Keys, seconds: Int) {
        // Only a joined member who wasn't removed announces a timer.
        if (stopped || !k.joined || k.removed) return
        val r = router ?: return
        var p: Packet
        synchronized(messages) {
            val g = k.group
            val id = Packet.newId(g.mailbox)
            val ts = System.currentTimeMillis()
            // Sealed like a message, with the timer also in its quiet field.
            p = g.packet(id, ts, sealOne(k, g, false, id, ts, k.me, name,
                GroupTimer.notice(seconds), null, quiet = GroupTimer.field(seconds)).first)
            val key = MeshRouter.key(p)
            // Among receipt ids, so route keeps it off the LoRa and MeshCore links, and among own
            // receipts, so its first hand-off starts its clock.
            synchronized(ids) { myReceipts.add(id); receiptIds.add(key) }
            // Stored with arrival -1: the clock starts only when handedOffNow sees the first
            // hand-off.
            save(p, StoreCap.Kind.GROUP, -1)
            kept[id] = KeepLess.Held(-1, p.ts, k.id)
        }
        r.publish(p)
    }

    /// Folds the ring's current timer into the group's watch. True when the watch reports a
    /// change; the watch is saved whenever it differs from before.
    private fun observeTimer(k: Keys, now: Long): Boolean {
        if (k.isPublic) return false
        val secs = k.ring.timer().seconds
        // The watch is copied, updated and swapped inside watchLock, so readers never see a
        // half-updated watch.
        val (changed, set) = synchronized(k.watchLock) {
            val was = k.watch
            val w = was.copy()
            val ch = w.observe(secs, now)
            // did compares the new watch with the old; only then is the saved form written, after
            // the lock is released.
            val did = w != k.watch
            k.watch = w
            ch to (if (did) w.saved else null)
        }
        set?.let { app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)?.edit()?.putString("timer." + k.id, it)?.apply() }
        // Returns what observe reported, which can differ from whether anything was saved.
        return changed
    }

    /// The timer may have changed just now: logs and refreshes on a change, then reschedules the
    /// next expiry.
    private fun timerMayHaveChanged(k: Keys) {
        // Only a reported change is logged and refreshed; the next expiry is rescheduled either
        // way.
        if (observeTimer(k, clock())) { DebugTools.log("timer: ${k.ring.timer().seconds ?: "not known"}"); notifyUi() }
        io.execute { scheduleDue() }
    }

    /// Compacts once if any held group has a timer set.
    fun cleanUpIfTimed() {
        val ids = groupsHeld()
        if (ids.isEmpty()) return
        // One compaction is queued as soon as any group has a positive timer.
        for (k in ids) if ((k.watch.seconds ?: 0) > 0) { io.execute { compact() }; break }
    }

    /**
     * Private groups held in the cache, each Keys counted once.
     */
    private fun groupsHeld(): List<Keys> = synchronized(keyCache) { keyCache.values.distinct() }.filter { !it.isPublic }

    /// Arm one callback at the earliest expiry across every timed group, one second late: one
    /// callback, not one per group.
    private fun scheduleDue() {
        if (stopped) return
        val now = clock()
        var soonest: Long? = null
        // Looks at each timed group's held packets for the earliest expiry across all of them.
        for (k in groupsHeld()) {
            val watch = k.watch
            val seconds = watch.seconds ?: continue
            if (seconds <= 0) continue
            val ats = synchronized(messages) {
                // Arrival times of the group's held packets, read inside the messages lock.
                kept.values.filter { it.group == k.id }.map { it.at }
            }
            val due = Disappear.next(ats, seconds * 1000L) ?: continue
            // Never before this watch was settled.
            val at = max(due, watch.settledAt)
            if (soonest == null || at < soonest) soonest = at
        }
        val due = soonest
        // No timed packets: the armed mark is cleared and nothing is scheduled.
        if (due == null) { dueAt = 0; return }
        synchronized(dueLock) {
            // An armed callback still in the future and no later than this due is kept. Example:
            // armed for 10:05, a new due of 10:30 returns here; a new due of 10:01 re-arms, and
            // the 10:05 callback then finds dueAt changed and does nothing.
            if (dueAt in (now + 1)..due) return
            dueAt = due
        }
        main.postDelayed({
            // Runs only if no later scheduleDue replaced dueAt; compact ends by calling
            // scheduleDue again.
            if (dueAt == due && !stopped) { dueAt = 0; io.execute { compact() } }
        }, (due - now).coerceIn(0, 60 * 60_000L) + 1_000L)
    }

    /// Schedules the next expiry when none is armed and this group has a timer.
    private fun dueSoon(k: Keys) {
        // An armed callback reschedules when it runs, so nothing more is needed.
        if (dueAt != 0L) return
        if ((k.watch.seconds ?: 0) > 0) io.execute { scheduleDue() }
    }

    /// Takes in a new key after checking its signature. True when it added an epoch.
    private fun acceptRekey(x: Seen.NewKey): Boolean {
        val k = x.k
        val r = x.r
        val sender = x.o.message.sender
        // The maker's key must match the sender and sign the packet; otherwise nothing changes.
        if (!signed(x)) return false
        // Admin pins saved with the invite for this code; Invite.allows checks the maker against
        // them.
        val pinned = Groups.pins(app ?: return false, k.code)
        val allows = Invite.allows(pinned, r.maker)
        // Only logged here; the decision is passed on to the ring as pinned.
        if (!allows && !k.joined) DebugTools.log("new key from someone this invite doesn't name: ignored")
        // A removal from someone else through our own door while we are rejoining, after which the
        // ring has moved on: the group is closed to us.
        if (r.removal && k.rejoining && sender != k.me && x.door === k.door
            && k.ring.movedOn(r, sender)) k.closed = true
        val sp = app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)
        // The ring decides what the rekey means for this phone; the lambda opens this phone's part
        // with its encryption keys, bound to the door id and to the packet id with this phone's
        // member id, matching how makeRekey seals.
        val added = k.ring.take(
            r, sender, k.me, x.door.code, oldDoor = x.door !== k.door, k.removedAt,
            pinned = allows, removedBy = k.removedBy, named = Invite.names(pinned, r.maker),
            inUse = otherCodes(k), timer = GroupTimer.read(x.o.fifth),
        ) { which ->
            k.encs.open(which, Rekey.info(x.door.id), Rekey.aad(x.packetId, k.me))
        }
        val result = when (added) {
            Keyring.Taken.Ignored -> false
            is Keyring.Taken.LeftOut -> {
                DebugTools.log("epoch ${added.number} lists this phone, but its part doesn't open")
                // A newer left-out epoch replaces an older one and resets the tries.
                if ((k.leftOut?.number ?: 0L) < added.number)
                    k.leftOut = LeftOut(added.number, added.rank, tries = 0)
                // Answered after a random delay of up to three seconds.
                main.postDelayed({ io.execute { answerLeftOut(k) } }, rnd.nextInt(3_000).toLong())
                false
            }
            Keyring.Taken.Closed -> {
                // Closed is saved so that loadRing restores it.
                k.closed = true
                sp?.edit()?.putBoolean("closed." + k.id, true)?.apply()
                false
            }
            is Keyring.Taken.Removed -> {
                k.removedAt = added.number to added.rank
                k.removedBy = added.by
                sp?.edit()?.putString("removedAt." + k.id, "${added.number}:${added.rank}:${added.by}")?.apply()
                DebugTools.log("removed from a group")
                false
            }
            is Keyring.Taken.Added -> {
                // back means the epoch takes this phone in again after a removal, so the saved
                // removal is cleared.
                if (added.back) {
                    k.removedAt = null
                    k.removedBy = null
                    sp?.edit()?.remove("removedAt." + k.id)?.apply()
                }
                // A rekey that moved the group switches doors before the ring is saved.
                if (added.moveTo != null) moveDoor(k)
                saveRing(k)
                timerMayHaveChanged(k)
                // A new current epoch from another member ends rejoining.
                if (k.ring.current() == added.epoch && sender != k.me) setRejoining(k, 0)
                // Messages typed before joining are sent now on the io thread, under the names
                // they were written with.
                val queued = synchronized(waiting) { waiting.remove(k.id) }
                if (queued != null) io.execute {
                    // Sent under the name it was written under.
                    for (w in queued) post(
                        board = false, from = w.from, text = w.text, publicMsg = false, photo = w.photo,
                        to = k.code, voice = w.voice,
                    )
                }
                DebugTools.log("epoch ${r.epoch}: ${r.members.size} member(s)" +
                    if (r.removal) ", after a removal" else "")
                true
            }
        }
        // Parts are saved whatever the outcome, whenever the ring reports they changed.
        if (k.ring.partsToSave()) saveParts(k)
        return result
    }

    /// Codes of the other groups this phone holds, saved or cached.
    private fun otherCodes(k: Keys): List<String> {
        val app = app ?: return emptyList()
        // Codes of saved groups plus other cached ones, minus this group's own code.
        return (Groups.all(app).map { it.code } +
            synchronized(keyCache) { keyCache.filterValues { it !== k }.keys.toList() }).filter { it != k.code }
    }

    /// As an admin, rekeys out each member still due to be removed, stopping at the first rekey
    /// that fails.
    private fun finishRemovals(k: Keys) {
        if (k.removed) return
        // Only a current admin finishes removals.
        if (k.ring.currentOrNull()?.admins?.contains(k.me) != true) return
        for (m in k.ring.stillToRemove()) {
            if (m == k.me) continue
            // Stops at the first failed rekey; the next hourly check tries again.
            if (!makeRekey(k, emptyList(), null, remove = m)) return
        }
    }

    /// A member's leaving note: when valid, it is recorded and, after a random delay, the leaver
    /// is removed.
    private fun tookNote(k: Keys, o: GroupCrypto.Opened, head: Boolean?) {
        if (stopped || k.isPublic) return
        // Only leave notes are handled.
        if (o.message.notice != Notice.Leave) return
        // The web- prefix is dropped, so a note written from the board counts for the member.
        val who = o.message.sender.removePrefix("web-")
        val verdict = LeaveNote.verdict(who, k.me, head, o.opener, k.ring)
        DebugTools.log("leave note ${o.message.id}: $verdict")
        if (verdict != LeaveNote.Verdict.VALID) return
        // The number of the epoch that opened the note is recorded with it.
        val n = o.opener?.number ?: return
        // A note the book doesn't take leads to nothing.
        if (!changeLeaving(k) { it.take(who, o.message.ts, n, System.currentTimeMillis()) }) return
        notifyUi()
        // The leaver is removed after a random delay of up to three seconds, on the io thread,
        // spreading the answers of several admins.
        main.postDelayed({ io.execute { removeLeaver(k, who) } }, rnd.nextInt(3_000).toLong())
    }




    // A rekey this device was left out of: epoch number, rank, and how often it already answered.
    private class LeftOut(val number: Long, val rank: Int, val tries: Int)

    private fun removeLeaver(k: Keys, m: String): Boolean {
        /**
         * true means finished: the engine stopped, the leaver is this phone, this group is being
         * left, or the member has no record.
         */
        if (stopped || m == k.me || leaving == k.code) return true
        leavingOf(k).record(m) ?: return true
        val epoch = k.ring.currentOrNull() ?: return true
        /**
         * The remaining members, without the leaver and this phone.
         */
        val others = epoch.members.filter { it != m && it != k.me }
        /**
         * makeRekey needs both an encryption key and a post-quantum key for each remaining member
         * and fails without them, so the removal is put off instead.
         */
        val haveAll = synchronized(k.known) {
            others.all { k.known[it]?.enc != null && k.known[it]?.pq != null }
        }
        /**
         * LeaveNote.act picks the step from admin status, membership, whether some epoch already
         * removes the member, and haveAll.
         */
        when (LeaveNote.act(
            !k.removed && k.me in epoch.admins, m in epoch.members,
            k.ring.all().any { it.removes == m }, haveAll
        )) {
            LeaveNote.Act.NOTHING -> return true
            LeaveNote.Act.RETRY_HOURLY -> {
                DebugTools.log("leave: a member's encryption key is missing, tries again hourly")
                // false stops finishLeaves until the next hourly pass.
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
        // Settled records are swept out before removals are tried.
        sweepLeaving(k)
        // Sorted so members are handled in the same order each pass; the first false stops the
        // loop.
        val waiting = leavingOf(k).records.keys.sorted()
        for (m in waiting) if (!removeLeaver(k, m)) return
    }

    private fun sweepLeaving(k: Keys) {
        if (k.isPublic) return
        // An empty book needs no sweep.
        val empty = synchronized(k.leaveBook) { k.leaveBook.isEmpty() }
        if (empty) return
        val epoch = k.ring.currentOrNull() ?: return
        val list = k.ring.all()
        // Ids of every held epoch, passed to the sweep.
        val held = list.mapTo(HashSet()) { it.id }
        // A removal counts only through an epoch the ring says won; a sweep that changed the book
        // refreshes the screen.
        changeLeaving(k) {
            it.sweep(
                { m -> m in epoch.members },
                { m -> list.firstOrNull { e -> e.removes == m && k.ring.won(e) }?.id },
                held,
                System.currentTimeMillis()
            )
        }.let { if (it) notifyUi() }
    }

    private fun signed(x: Seen.NewKey): Boolean {
        // The maker's member id must equal the sender, so a rekey can't carry someone else's key.
        if (P256.memberId(x.r.maker) != x.o.message.sender) return false
        val point = P256.decompress(x.r.maker) ?: return false
        return P256.verify(point, x.o.digest, x.o.signature)
    }

    private fun answerBehind(k: Keys, made: Long, seen: Keyring.Epoch?) {
        val epoch = k.ring.currentOrNull() ?: return
        // Acts only if the current epoch is still the one seen before the rekey was taken, so
        // nothing changed during the random delay, and if it was made before the rekey that was
        // behind.
        if (k.removed || epoch !== seen || epoch.made >= made) return
        // Respects this phone's rekey rate limit.
        if (k.ring.tooSoon(k.me, clock())) return
        makeRekey(k, emptyList(), null)
    }

    private fun answerLeftOut(k: Keys) {
        val left = k.leftOut ?: return
        val epoch = k.ring.currentOrNull() ?: return
        // The left-out epoch is passed once a higher epoch is current, or the same number is
        // current with a new code or a lower rank.
        val past = epoch.number > left.number ||
            (epoch.number == left.number && (epoch.code != null || epoch.rank < left.rank))
        if (k.removed || past) {
            k.leftOut = null
            return
        }
        // Rate-limited like other rekeys; the hourly check retries.
        if (k.ring.tooSoon(k.me, clock())) return
        if (makeRekey(k, emptyList(), null)) {
            setRejoining(k, System.currentTimeMillis())
            // First success sets tries to 1, so the answer can be repeated once; a second success
            // clears leftOut, so at most two answering rekeys are made per left-out epoch.
            k.leftOut = if (left.tries == 0) LeftOut(left.number, left.rank, 1) else null
        }
    }

    private fun moveDoor(k: Keys) {
        val ctx = app ?: return
        // Loops until the door matches the ring's last move; a move that changed before the locks
        // were taken starts the loop again.
        while (true) {
            val move = k.ring.lastMove() ?: return
            val c = move.code ?: return
            if (k.door.code == c) return
            val door = Door(c)
            // Takes messages, then k, then keyCache, so rows, door and cache change together.
            val proceed = synchronized(messages) {
                synchronized(k) {
                    if (k.ring.lastMove()?.code != c) return@synchronized false

                    val a = k.door
                    if (a.code != c) {
                        // The new door's id maps back to the group's id, so Keys built for the new
                        // code keep the same id and keys.
                        Vault.put(ctx, "origin.${door.id}", k.id.toByteArray())
                        // The door being left goes to the front of the old doors, and the new code
                        // is removed from them.
                        k.oldDoors = listOf(a) + k.oldDoors.filter { it.code != c }
                        k.door = door
                        // A new door is open again.
                        k.closed = false
                        synchronized(keyCache) {
                            keyCache.remove(a.code)
                            // The cache entry moves from the old code to the new one.
                            keyCache[c] = k
                        }
                        Vault.put(ctx, "door.${k.id}", c.toByteArray())

                        Groups.replaceCode(ctx, a.code, c)
                        ReadMarks.rename(ctx, a.code, c)
                        // The intro time is cleared so introIfDue introduces this phone at the new
                        // door.
                        ctx.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit().remove("introAt.${k.id}").apply()
                        if (activeCode == a.code) activeCode = c
                        // Rows shown under the old code are retagged with the new one.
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
        return ctx.getSharedPreferences("mesh", Context.MODE_PRIVATE)
            ?.getStringSet("declined.${k.id}", emptySet()) ?: emptySet()
    }

    private fun asking(k: Keys): List<String> {
        val asks = synchronized(k.known) {
            // Candidates are known peers that sent a post-quantum key, with the time of their
            // encryption key.
            k.known.entries.filter { it.value.pq != null }.associate { it.key to it.value.encAt }
        }
        return Joining.asking(asks, k.members.toSet(), declined(k), k.me, System.currentTimeMillis())
    }

    fun joinRequests(code: String?): List<JoinRequest> {
        val k = held(code) ?: return emptyList()
        val epoch = k.ring.currentOrNull() ?: return emptyList()
        if (k.removed || k.me !in epoch.admins) return emptyList()
        // Members an epoch removed are not offered again.
        val leaving = k.ring.all().mapNotNull { it.removes }.toSet()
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
        app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)?.edit()
            ?.putStringSet("declined.${k.id}", declined(k) + id)?.apply()
        notifyUi()
    }



    // Makes and sends the next epoch: a fresh seed wrapped for every member.
    // Removing a member also moves the group to a new door code.
    private fun makeRekey(
        k: Keys,
        add: List<String>,
        answers: String?,
        admins: List<String>? = null,
        remove: String? = null,
        timer: Int? = null,
    ): Boolean {
        if (stopped) return false
        // After a leave note, no key is made for the group.
        val leaving = synchronized(told) { told.containsKey(k.id) }
        if (leaving) {
            DebugTools.log("rekey: this phone is leaving the group, no key made")
            return false
        }
        val r = router ?: return false
        val epoch = k.ring.currentOrNull() ?: return false
        // Without a timer of its own the new epoch keeps the current one.
        val keepThis = if (timer != null) timer else k.ring.timer().seconds
        // Example: members [a, b, c] with this phone a, add [d] and remove b give [a, c, d].
        val merged =
            (epoch.members + k.me + add)
                .distinct()
                .filter { it != remove }
        if (merged.size > Keyring.MAX_MEMBERS) {
            DebugTools.log("rekey: the group is full")
            return false
        }

        val door = k.door
        // A removal moves the group to a new code; the removed member gets no part below, so
        // doesn't learn the new code.
        val newCode = if (remove != null) Invite.newCode() else null
        val at = System.currentTimeMillis()
        val seed = ByteArray(32).also { rnd.nextBytes(it) }
        // The seed and optional new code boxed once; the same box is then sealed to each member.
        val en = Rekey.box(seed, newCode)
        // Given admins or the current ones, plus rival admins when this phone is an admin, limited
        // to the new members.
        val nextAdmins =
            (admins ?: epoch.admins)
                .plus(if (epoch.admins.contains(k.me)) k.ring.rivalAdmins() else emptyList())
                .distinct()
                .filter { it in merged }
        // The members are split into parts; each part is one packet with its own mailbox id.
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
                            // Each seal is bound to the current door id and to the packet id with
                            // the member id, which acceptRekey checks when opening.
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
                            // One member without keys aborts the whole rekey before anything is
                            // added or sent; map is inline, so this returns from makeRekey.
                            return false
                        }
                        who to sealed
                    }
                // The removes field carries the removed member, or the answered join id when
                // nothing is removed.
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
                // Each part is sealed and signed through the door's rekey crypto, fully padded,
                // with the kept timer in its fifth field.
                door.rekeys.packet(
                    mailbox,
                    at,
                    door.rekeys.seal(
                        mailbox,
                        at,
                        k.me,
                        name,
                        "",
                        extra = body.encode(),
                        pad = Pad.FULL,
                        fifth = keepThis?.let { GroupTimer.field(it) },
                        sign = { msg -> k.sign(msg) },
                    ),
                ) to body
            }
        // The last part's body stands for the rekey when ranking it; no parts means no key.
        val body = boxes.lastOrNull()?.second ?: return false
        val rank = k.ring.standing(body, k.me)
        val oldSeconds = k.ring.timer().seconds
        val timerCounts = keepThis != null && k.ring.setsTimer(body, k.me)
        // The new epoch is added here with the seed itself; when removing, it records the door it
        // leaves.
        k.ring.add(
            Keyring.Epoch.fresh(
                body.epoch, at, seed, merged, nextAdmins, newCode,
                if (remove != null) door.code else null, remove, k.me, rank,
                timerRaw = keepThis, timerSetHere = timer != null, timer = oldSeconds, timerCounts = timerCounts,
            ),
        )
        // Moving the door follows adding the epoch, so lastMove finds the new code.
        if (newCode != null) moveDoor(k)
        saveRing(k)
        timerMayHaveChanged(k)
        // Each part is listed as own, stored and published.
        for ((env, _) in boxes) {
            synchronized(ids) { myReceipts.add(env.id) }
            synchronized(messages) { save(env, StoreCap.Kind.GROUP) }
            r.publish(env)
        }
        // moveDoor cleared the intro time, so this phone introduces itself at the new door.
        if (newCode != null) introIfDue(k)
        sweepLeaving(k)
        // New epochs and doors mean new mailboxes to listen at.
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
        // Snapshot of the current members, used for pruning below.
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
            // In a private group an unknown id is taken only when Joining.keeps allows it, given
            // the ids asking to join and those listed in any epoch.
            if (!has && !Joining.keeps(id, asking(k), k.ring.everyone(), k.me)) {
                return false
            }
        }
        val (fresh, stored, changed) = synchronized(k.known) {
            val old = k.known[id]
            // A newer encryption key replaces the key, its time and the post-quantum key together;
            // otherwise the old ones stay.
            val newer = enc != null && EncSchedule.isNewer(old?.encAt ?: 0L, encAt)
            val kept = if (newer) enc else old?.enc
            // An empty name keeps the name already known.
            val cached = if (who.isEmpty()) old?.name.orEmpty() else who
            val keepFrom = if (newer) encAt else (old?.encAt ?: 0L)
            val chosenPq = if (newer) pq else old?.pq
            val now = Known(pub, key, kept, cached, keepFrom, chosenPq)
            k.known[id] = now
            // Keep the map bounded: drop one entry that is neither this id nor a member.
            if (k.known.size > MAX_KNOWN) {
                val drop = k.known.keys.firstOrNull { it != id && it !in members }
                if (drop != null) k.known.remove(drop)
            }
            // fresh: the id was new. changed: new, or a newer encryption key, or a different
            // signing key.
            Triple(old == null, now, !(old != null && !newer && Arrays.equals(old.pub, pub)))
        }
        // Only a change is written to table k, replacing the group's row for the id.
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
                if (fresh) {
                    // Keep every member's row and the 500 most recently seen others.
                    val marks = members.joinToString(",") { "?" }
                    // Runs only when a new id arrived. Example: two members give placeholders ?,?
                    // and arguments group id, both ids, group id; members' rows stay along with
                    // the 500 most recently seen.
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
        if (id != k.me) {
            // Another member's waiting packets are checked only once their key is known.
            val has = synchronized(k.known) { k.known.containsKey(id) }
            if (!has) return
        }
        // Takes every packet waiting on this sender in this group.
        val drained = unchecked.take(k, id)
        if (drained.isEmpty()) return
        for (entry in drained) {
            val pending = entry.item
            // delivered is passed to the ring's shut-out test.
            val signed = check(k, pending.o, delivered = true) == true
            val receipt = pending.receipt
            if (receipt != null) {
                // A receipt counts only once signed.
                if (signed) {
                    deliveries.add(k.id, receipt)
                    quietReceipt(pending.k, receipt)
                }
                continue
            }
            if (pending.o.message.notice == Notice.Leave) {
                if (signed) {
                    // A verified leave note uses up its one-time key; the keys are saved before
                    // the note is taken.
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
                    // A reaction is added only if its target row is still indexed.
                    if (note != null && index.containsKey(target)) reactions.add(target, note)
                }
                continue
            }
            // A verified message may set a quiet clock before its row is updated.
            if (signed) quietSaw(pending.k, pending.o, true)
            val row = entry.row ?: continue
            val at = messages.indexOfFirst { it.id == row }
            if (at < 0) continue
            // A row already verified stays as it is.
            if (messages[at].verified) continue
            if (signed) {
                messages[at] = messages[at].copy(verified = true)
                pending.o.leaf?.forget()
                saveMessageKeys(pending.k)
            } else {
                // A row whose signature fails is removed from view, and its store entry is marked
                // unreadable.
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
        val sender = o.message.sender.removePrefix("web-")
        // A sender the ring shuts out at that time fails outright.
        if (k.ring.shutOut(sender, o.message.ts, delivered)) return false
        val key =
            if (sender == k.me) {
                k.pair.public
            } else {
                // Unknown sender: null, and the caller files the packet in unchecked.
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
        // A removed phone introduces itself nowhere.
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
            // On the public channel an intro goes out only when PublicIntro.wanted agrees, given
            // whether this phone is writing and its newest own public message.
            if (!PublicIntro.wanted(writing, newest, at)) return
        }
        // 259 200 000 ms = three days.
        if (!k.isPublic && k.encs.rotateIfDue(clock()) ||
            at - p.getLong("introAt.${k.id}", 0L) >= INTRO_EVERY
        ) {
            // Reached for private groups when the encryption keys rotate or three days passed; for
            // the public channel only the time test applies, since && binds before ||.
            val box = Packet.newId(k.intros.mailbox)
            // Public: type 2, a 33-byte signing key and a 65-byte encryption key, 99 bytes;
            // private: type 3 with the post-quantum key appended, 1,283 bytes as introduction()
            // expects.
            val wire =
                if (k.isPublic) {
                    byteArrayOf(2) + k.pub + k.encPub
                } else {
                    byteArrayOf(3) + k.pub + k.encPub + k.encs.currentPq()
                }
            // The public intro carries no name.
            val sealed =
                k.intros.seal(
                    box,
                    at,
                    k.me,
                    if (k.isPublic) "" else name,
                    "",
                    extra = wire,
                    sign = { data ->
                        k.sign(data)
                    },
                )
            val packet = k.intros.packet(box, at, sealed)
            // Own intro, so route counts it as ours.
            synchronized(ids) { myReceipts.add(box) }
            synchronized(messages) {
                save(packet, if (k.isPublic) StoreCap.Kind.PUBLIC else StoreCap.Kind.GROUP)
            }
            // The time is saved only once the intro is made.
            p.edit().putLong("introAt.${k.id}", at).apply()
            r.publish(packet)
            DebugTools.log("introduction sent to " + if (k.isPublic) "Everyone" else "a group")
        }
    }

    val currentCode: String
        get() = activeCode



    // One door of a group: the crypto derived from its code, and the group id.
    private class Door(val code: String) {
        /**
         * Everything in a door follows from its code, so the same code always yields the same
         * mailboxes and id.
         */
        val crypto = GroupCrypto(code)
        val receipts: GroupCrypto = crypto.receipts()
        val intros: GroupCrypto = crypto.intros()
        val rekeys: GroupCrypto = crypto.rekeys()
        val id: String = crypto.groupId()
    }

    // The id of the cached keys for this code; a null code means the public channel.
    private fun tagOf(code: String?): String? =
        synchronized(keyCache) { keyCache[code ?: GroupCrypto.PUBLIC_CODE] }?.id

    /**
     * Entries start with the group id and member id, each followed by |, which isChecked matches.
     */
    private fun checkedSet(): Set<String> = app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)
        ?.getStringSet("checked", emptySet()) ?: emptySet()

    fun isChecked(code: String?, id: String): Boolean {
        val tag = tagOf(code) ?: return false
        // Any entry for this group and member counts.
        return checkedSet().any { it.startsWith("$tag|$id|") }
    }

    private fun inPersonSet(): Set<String> = app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)
        ?.getStringSet("checkedInPerson", emptySet()) ?: emptySet()

    // How this member was checked; null when the group's keys are unknown.
    fun checkedHow(code: String?, id: String): CheckedHow? {
        val tag = tagOf(code) ?: return null
        // Checked.how combines the checked set and the in-person set.
        return Checked.how(checkedSet(), inPersonSet(), tag, id)
    }

    fun markChecked(code: String?, id: String, name: String, how: CheckedHow = CheckedHow.EMOJI) {
        if (stopped) return
        val a = app ?: return
        val tag = tagOf(code) ?: return
        // Both sets are worked out and saved in one edit.
        val set = Checked.marked(checkedSet(), tag, id, name)
        val inP = Checked.inPerson(inPersonSet(), set, tag, id, how)
        a.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit().putStringSet("checked", set)
            .putStringSet("checkedInPerson", inP).apply()
        notifyUi()
    }

    fun unmarkChecked(code: String?, id: String) {
        if (stopped) return
        val a = app ?: return
        val tag = tagOf(code) ?: return
        // Both sets lose the member's entries.
        a.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit().putStringSet("checked", Checked.unmarked(checkedSet(), tag, id))
            .putStringSet("checkedInPerson", Checked.unmarked(inPersonSet(), tag, id)).apply()
        notifyUi()
    }

    // Whether a checked member now shows up with a new key; never for ourselves.
    fun newKeyFor(code: String?, id: String, name: String): Boolean {
        // Never for this phone's own id.
        if (id == deviceId) return false
        val tag = tagOf(code) ?: return false
        val set = checkedSet()
        // Only a phone with checked members asks Checked.newKey.
        return set.isNotEmpty() && Checked.newKey(set, tag, id, name)
    }

    // The group's id for this code, also found through a door the group used before.
    // null for a null or unknown code.
    fun groupId(code: String?): String? {
        if (code == null) return null
        return synchronized(keyCache) {
            // Falls back to a cached group that used this code as an old door.
            keyCache[code] ?: keyCache.values.firstOrNull { k -> k.oldDoors.any { it.code == code } }
        }?.id
    }

    /** The id of the group behind [doorId]: its stored origin, or the door itself when none is stored. */
    private fun originOf(c: Context, doorId: String): String = Vault.get(c, "origin.$doorId")?.let { String(it) } ?: doorId

    // The door a group has moved to when the given code is one of its old doors, else null.
    fun movedCode(code: String): String? {
        val a = app ?: return null
        // A cached group that used this code before: its current door.
        val followed = synchronized(keyCache) {
            keyCache.values.firstOrNull { k -> k.oldDoors.any { it.code == code } }
        }
        // A cached group that used the code answers first.
        if (followed != null) return followed.door.code
        // Otherwise look up the origin of this door and the door stored for that origin.
        val identity = Door(code).id
        val origin = originOf(a, identity)
        val here = Vault.get(a, "door.$origin")?.let { String(it) } ?: return null
        return here.takeIf { it != code }
    }

    // Our own public key for a group.
    fun myPublicKey(code: String?): ByteArray? = synchronized(keyCache) {
        // A null code means the public channel.
        keyCache[code ?: GroupCrypto.PUBLIC_CODE]
    }?.pub

    // A member's known public key for a group; a "web-" prefix on the id is ignored.
    fun publicKeyOf(code: String?, id: String): ByteArray? {
        val k = synchronized(keyCache) { keyCache[code ?: GroupCrypto.PUBLIC_CODE] } ?: return null
        // The web- prefix is dropped before the lookup.
        val nid = id.removePrefix("web-")
        return synchronized(k.known) { k.known[nid] }?.pub
    }

    private fun savedGroupsChanged(code: String) {
        if (stopped) return
        val a = app ?: return
        // Codes cached before this call, to tell whether any group is new.
        val seen = synchronized(keyCache) { keyCache.keys.toSet() }
        // When the saved code is an old door, follow the move and start over with the live one.
        val keys = keys(code)
        // keys() followed a move: the saved group is updated and the call restarts with the live
        // code.
        if (keys.code != code) {
            Groups.follow(a, code, keys.code)
            savedGroupsChanged(keys.code)
            return
        }
        // Each other saved group is loaded, following moves, with duplicates and the active group
        // removed.
        val others = Groups.others(a).map { it.code }.filter { it != code }.distinct()
            .map { saved -> keys(saved).also { if (it.code != saved) Groups.follow(a, saved, it.code) } }
            .distinct().filter { it !== keys }
        // grew is true when any code wasn't cached before.
        val grew = (listOf(code) + others.map { it.code }).any { it !in seen }
        // Active and others are swapped together inside the messages lock.
        synchronized(messages) {
            activeCode = code
            active = keys
            this.others = others
        }
        // History is loaded again only when a group is new to the key cache.
        if (grew) {
            val history = scan()
            synchronized(messages) { applyLoaded(history) }
        }
        // From here on compaction may run, since every saved group's keys are loaded.
        allKeys = true
        (listOf(keys) + others + listOfNotNull(publicKeys)).forEach { introIfDue(it) }
        (listOf(keys) + others).forEach { k -> rekeyIfDue(k); finishLeaves(k) }
        // Runs once per engine run.
        resendHelpOnce(listOf(keys) + others)
        compact()
        quietPassNow()
        nostr?.resubscribe()
        notifyUi()
    }

    // Once per run: sends our latest help check-in of each joined group again
    // when FinderResend finds it due.
    private fun resendHelpOnce(groups: List<Keys>) {
        if (helpLookedAt || stopped) return
        // Set first, so the check happens once per run even if a later guard returns.
        helpLookedAt = true
        val a = app ?: return
        if (!FinderPrefs.writes(a)) return
        val prefs: SharedPreferences = a.getSharedPreferences("mesh", Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        for (keys in groups) {
            // Skips public, removed, not yet joined and being-left groups.
            if (keys.isPublic || keys.removed || !keys.joined || keys.code == leaving) continue
            // This phone's newest help check-in and newest clock notice in the group.
            val (last, clockTs) = synchronized(messages) {
                val mine = messages.filter { !it.public && it.group == keys.code && it.sender == deviceId }
                val lastCheckIn = mine.filter { CheckIn.of(it.text) != null }.maxByOrNull { it.ts }
                val clock = mine.filter { it.notice is Notice.Clock }.maxOfOrNull { it.ts }
                lastCheckIn to clock
            }
            if (last == null) continue
            // The clock in the quiet book may be newer than any notice row.
            val ownClock = synchronized(keys.quietBook) { keys.quietBook.clock(keys.me)?.ts }
            val latest = listOfNotNull(clockTs, ownClock).maxOrNull()
            if (FinderResend.due(CheckIn.of(last.text)!!, last.ts, now,
                    prefs.getLong("finderResend.${keys.id}", 0L), FinderResend.clockAfter(latest, last.ts))) {
                // The resend time is saved before sending.
                prefs.edit().putLong("finderResend.${keys.id}", now).apply()
                // A location rides along only when sharing location is on.
                val spot: Spot? = if (prefs.getBoolean("shareLocation", false)) {
                    runCatching { Locator.lastKnown(a) }.getOrNull()
                } else {
                    null
                }
                DebugTools.log("finder: help check-in sent again after a restart")
                // Sent as an ordinary message in the group, under this phone's name.
                post(false, name, FinderResend.text(last.text, batteryPercent(a), spot), false, null, keys.code)
            }
        }
    }

    fun finderReach(node: String): FinderReach {
        val bt = ble?.nodes() ?: emptySet()
        // A Bluetooth link answers first.
        if (node in bt) return FinderReach.BLUETOOTH
        // Not nearby and not on Wi-Fi means no link reaches the node.
        if (node !in nearbyNodes()) {
            val viaWifi = wifi?.links?.nodes() ?: emptySet()
            if (node !in viaWifi) return FinderReach.NONE
        }
        return FinderReach.OTHER
    }

    fun groupName(code: String?): String? {
        val a = app ?: return null
        if (code == null) return null
        // The current group is checked first, then the others.
        Groups.current(a)?.takeIf { it.code == code }?.name?.let { return it }
        return Groups.others(a).firstOrNull { it.code == code }?.name
    }



    private fun scan(): Loaded {
        // Without a store, nothing is loaded.
        val d = db ?: return Loaded(
            emptyList(), emptySet(), emptyList(), emptyList(), emptyMap(),
            emptySet(), emptySet(), emptySet(), emptyList(), emptyList(),
            emptyList(),
        )
        val now = System.currentTimeMillis()
        // Packets older than seven days are not replayed
        val cutoff = now - WEEK

        // The replay list for the router: at most the newest 500 packets of the last week.
        val r = ArrayDeque<Packet>()
        val seen = HashSet<String>()
        val msgs = ArrayList<Message>()
        val receipts = ArrayList<Pair<String, Message>>()
        val entries = HashMap<String, StoreCap.Entry>()
        // Sealed history copies by row id, read before the packets.
        val copies = HashMap<String, ByteArray>()
        val postponed = ArrayList<Seen>()
        val sent = ArrayList<Pair<String, String>>()
        val mine = HashSet<String>()
        val own = HashSet<String>()
        val receiptKeys = HashSet<String>()
        val future = ArrayList<String>()
        val dirty = HashSet<Keys>()
        val marks = HashMap<String, String>()
        val reacted = ArrayList<Triple<String, Reactions.Entry?, String>>()
        val undecided = ArrayList<Pending>()
        // Row id to arrival time and packet time, for hold.
        val rows = HashMap<String, Pair<Long, Long>>()
        val held = HashMap<String, KeepLess.Held>()

        d.rawQuery("SELECT id,data FROM h", null).use { cur ->
            while (cur.moveToNext()) copies[cur.getString(0)] = cur.getBlob(1)
        }

        // The gone keys, copied inside the messages lock.
        val gone = synchronized(messages) { this.gone.keys() }
        // Read oldest first, so rekeys are taken before later packets need their epochs, and the
        // replay list ends up holding the newest.
        d.rawQuery("SELECT id,ts,ttl,cipher,at FROM p ORDER BY ts", null).use { cur ->
            while (cur.moveToNext()) {
                val id = cur.getString(0)
                val raw = cur.getBlob(3)
                // Row ids are turned back into packet ids; the ttl is clamped.
                val p = MeshRouter.clamp(Packet(StoreCap.packetId(id), cur.getLong(1), cur.getInt(2), raw))
                // Packets dated ahead of this phone's clock stay stored but are left out entirely.
                if (MeshRouter.inFuture(p.ts, now)) { future.add(id); continue }
                val k = MeshRouter.key(p)
                if (p.ts >= cutoff) {
                    seen.add(k)
                    // Keep only the newest 500 packets for replay
                    r.addLast(p); if (r.size > 500) r.removeFirst()
                }
                // Gone packets are indexed unreadable and never opened.
                if (k in gone) {
                    entries[id] = StoreCap.Entry(id, p.ts, p.cipher.size + 18, StoreCap.Kind.UNREADABLE)
                    continue
                }
                rows[id] = cur.getLong(4) to p.ts
                // A history copy that opens is used instead of opening the packet again.
                val s = copies[id]?.let { fromHistory(id, it) } ?: see(p)
                val kind = when (s) {
                    is Seen.Intro -> {
                        // Own intros count as own packets.
                        if (s.id == s.k.me) mine.add(p.id)
                        // Keys learned here let later packets' signatures check.
                        learn(s.k, s.id, s.pub, s.key, s.enc, s.name, s.ts, s.pq)
                        if (s.k.isPublic) StoreCap.Kind.PUBLIC
                        else doorKind(s.k, s.id, signed = true)
                    }
                    is Seen.NewKey -> {
                        // Checked before acceptRekey so the door kind reflects the signature.
                        val fresh = signed(s)
                        if (s.o.message.sender == s.k.me && fresh) mine.add(p.id)
                        // Taken in time order, so later packets in this loop open with the new
                        // epoch.
                        acceptRekey(s)
                        doorKind(s.k, s.o.message.sender, fresh)
                    }
                    is Seen.Msg -> {
                        // Off-radio messages stay off the radio links.
                        if (s.m.offRadio) receiptKeys.add(k)
                        // The message takes the packet's row id, so the later entries lookup by
                        // message id finds this row.
                        postponed.add(if (s.m.id == id) s else Seen.Msg(s.m.copy(id = id), s.k, s.o, s.fromHistory))
                        if (s.m.public) StoreCap.Kind.PUBLIC else StoreCap.Kind.GROUP
                    }
                    is Seen.Receipt -> { postponed.add(Seen.Receipt(s.r, s.k, s.o, id)); receiptKeys.add(k); StoreCap.Kind.GROUP }
                    else -> StoreCap.Kind.UNREADABLE
                }
                // Stored size counts the cipher plus 18.
                entries[id] = StoreCap.Entry(id, p.ts, p.cipher.size + 18, kind)
            }
        }

        // Second pass, in time order, after every intro in the store was learned, so signatures
        // can check against keys that arrived later.
        for (s in postponed.sortedBy { it.ts }) when (s) {
            is Seen.Msg -> when {
                // Own rows stored under a long id (an extra copy, see save) are not shown again.
                s.m.id.length > 16 && s.m.sender == deviceId -> {}
                // Silent rows, such as reactions and leave notes, are not listed as messages.
                s.m.silent -> when (check(s.k, s.o, s.fromHistory)) {
                    true -> {
                        if (s.m.notice == Notice.Leave) tookNote(s.k, s.o, true)
                        else if (s.m.public || s.m.sender == deviceId || !leavingOf(s.k).hides(s.o.message.sender, s.m.ts))
                            reacted.add(Triple(s.m.id, reaction(s.m, s.k, s.m.id), s.o.mark))
                        if (s.m.sender == deviceId) mine.add(StoreCap.packetId(s.m.id))
                        // Copies are written only for rows not read from a copy.
                        if (!s.fromHistory) remember(s.m.id, s.k, s.o)
                        // A checked message uses up its one-time key; the group's keys are saved
                        // once after the loop.
                        if (s.o.leaf != null) { s.o.leaf?.forget(); dirty.add(s.k) }
                        hold(held, rows, s.m.id, s.k, s.m)
                    }
                    // Unknown sender: the reaction waits in undecided for the key.
                    null -> { undecided.add(Pending(s.k, s.o, null, reaction = s.m.id to reaction(s.m, s.k, s.m.id))); if (!s.fromHistory) remember(s.m.id, s.k, s.o); hold(held, rows, s.m.id, s.k, s.m) }
                    // A failed signature marks the row unreadable.
                    false -> entries[s.m.id]?.let { entries[it.id] = StoreCap.Entry(it.id, it.ts, it.size, StoreCap.Kind.UNREADABLE) }
                }
                else -> when (check(s.k, s.o, s.fromHistory)) {
                    true -> {
                        msgs.add(s.m); marks[s.m.id] = s.o.mark
                        if (s.m.sender == deviceId) {
                            // Own rows; own private ones also count as sent for delivery tracking.
                            own.add(s.m.id)
                            if (!s.m.public) sent.add(s.k.id to s.m.id)
                        }
                        if (!s.fromHistory) remember(s.m.id, s.k, s.o)
                        if (s.o.leaf != null) { s.o.leaf?.forget(); dirty.add(s.k) }
                        hold(held, rows, s.m.id, s.k, s.m)
                        if (!s.m.public) quietSaw(s.k, s.o, true)
                    }
                    // Shown unverified until the sender's key arrives.
                    null -> { msgs.add(s.m.copy(verified = false)); marks[s.m.id] = s.o.mark; undecided.add(Pending(s.k, s.o, null, s.m.id)); if (!s.fromHistory) remember(s.m.id, s.k, s.o); hold(held, rows, s.m.id, s.k, s.m) }
                    false -> entries[s.m.id]?.let { entries[it.id] = StoreCap.Entry(it.id, it.ts, it.size, StoreCap.Kind.UNREADABLE) }
                }
            }
            is Seen.Receipt -> when (check(s.k, s.o)) {
                true -> {
                    receipts.add(s.k.id to s.r)
                    if (s.r.sender == deviceId) mine.add(s.r.id)
                    // The receipt row is held for expiry under its row id.
                    hold(held, rows, s.name, s.k, null)
                    quietReceipt(s.k, s.r)
                }
                null -> { undecided.add(Pending(s.k, s.o, s.r)); hold(held, rows, s.name, s.k, null) }
                false -> entries[s.name]?.let { entries[it.id] = StoreCap.Entry(it.id, it.ts, it.size, StoreCap.Kind.UNREADABLE) }
            }
            else -> {}
        }
        // Message keys are saved once per group whose keys were used.
        dirty.forEach(::saveMessageKeys)
        return Loaded(r.toList(), seen, msgs, receipts, entries, own, mine, receiptKeys, future, undecided, sent, marks, held, reacted)
    }

    private fun hold(into: HashMap<String, KeepLess.Held>, arrived: Map<String, Pair<Long, Long>>, name: String, k: Keys, m: Message?) {
        // Public packets never expire through the held list.
        if (k.isPublic) return
        if (m != null && m.public) return
        // Rows not read in this scan have no arrival time and are not held.
        val (arrival, ts) = arrived[name] ?: return
        // An own message not yet handed off waits; KeepLess.arrival decides its start from this.
        val mine = m != null && m.sender == deviceId && !synchronized(ids) { handedOff.contains(m.id) }
        into[name] = KeepLess.Held(KeepLess.arrival(arrival, m?.ts ?: ts, mine), ts, k.id)
    }

    /**
     * Door packets are classed by whether this phone signed them and whether the signer is in the
     * group.
     */
    private fun doorKind(k: Keys, by: String, signed: Boolean) = StoreCap.door(signed && by == k.me, signed && k.ring.inGroup(by))


private fun applyLoaded(l: Loaded) {
    // Packets dated ahead stay stored; this is only logged.
    if (l.future.isNotEmpty()) {
        DebugTools.log("store: ${l.future.size} packets dated ahead of this phone's clock stay stored")
    }
    // Own ids and receipt ids are merged inside the ids lock.
    synchronized(ids) {
        mine.addAll(l.own)
        myReceipts.addAll(l.ownReceipts)
        l.receiptIds.forEach { receiptIds.add(it) }
    }
    val added = HashSet<String>()
    for (m in l.messages) {
        // A message whose mark is already shown under another id is skipped.
        val key = l.marks[m.id]
        // A mark shown under another row id means the same message already shows.
        if (key != null && shownAs[key] != null && shownAs[key] != m.id) continue
        // Only rows not yet listed are added.
        if (messageIds.add(m.id)) { messages.add(m); added += m.id }
        if (key != null) shownAs[key] = m.id
    }
    // Messages come from disk in no particular order.
    if (added.isNotEmpty()) messages.sortBy { it.ts }
    // Sent and received-by records rebuilt from the store.
    for ((id, ts) in l.sent) deliveries.sent(id, ts)
    for ((id, delivery) in l.receipts) deliveries.add(id, delivery)
    // Reaction rows are mapped to their marks unless already mapped, and listed reactions added.
    for ((key, entry, row) in l.reacted) {
        if (!shownAs.containsKey(row)) shownAs[row] = key
        if (entry != null) reactions.add(key, entry)
    }
    for (p in l.pending) {
        // Receipts and reactions wait as receipts; messages wait under their row, noting whether
        // the row was just added.
        if (p.receipt != null || p.reaction != null) {
            unchecked.receipt(p.o.key, p.k, p.o.message.sender, p)
        } else {
            val id = p.row ?: p.o.message.id
            unchecked.message(p.o.key, p.k, p.o.message.sender, id, added.contains(id), p)
        }
    }

    // Merged into the index; a rescan overwrites entries it read again.
    index.putAll(l.index)
    kept.putAll(l.kept)
    // Own packets still waiting at -1 that were already handed off start their clocks now.
    val handed = l.kept.filter { it.value.at == -1L && synchronized(ids) { handedOff.contains(it.key) } }
    for (gid in handed.keys) handedOffNow(gid)
    // Totals are recounted from the whole index.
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
    // Nothing happens before every saved group is loaded, or after a stop.
    if (!allKeys || stopped) return
    val now = System.currentTimeMillis()
    // Removing an epoch makes its messages unreadable, so the ring is saved before the database
    // is touched.
    val expired = HashMap<String, Pair<List<Keyring.Epoch>, List<Keyring.Epoch>>>()
    for (k in synchronized(keyCache) { keyCache.values.toList() }) {
        // A group this phone was removed from still rotates its encryption keys.
        if (k.removed && !k.isPublic) k.encs.rotateIfDue(clock())
        // Epochs too old to keep are removed from the ring.
        val expiredEpochs = k.ring.expire(now)
        if (expiredEpochs.isNotEmpty()) {
            saveRing(k)
            // Doors that no remaining epoch came through are dropped.
            k.oldDoors = k.oldDoors.filter { d -> k.ring.all().any { it.via == d.code } }
            // Expired epochs and the remaining ones, by group, for copiesOf.
            expired[k.id] = expiredEpochs to k.ring.all()
        }
    }
    // History copies that go with the expired epochs; their rows are dropped with their packets.
    val due = copiesOf(expired)
    val clock = clock()
    // When each group's disappearing messages are due
    val timers = HashMap<String, Long>()
    for (k in groupsHeld()) {
        observeTimer(k, clock)
        // Groups whose watch gives a delete time.
        val at = k.watch.deletes(clock) ?: continue
        timers[k.id] = at
    }
    // Messages that are gone while their packets are still carried
    val carried = HashSet<String>()
    val removed = synchronized(messages) {
        // Unreadable packets and doors older than seven days go.
        val cutoff = System.currentTimeMillis() - WEEK
        // gids collects every row to drop together with its packet.
        val gids = index.values.filter {
            (it.kind == StoreCap.Kind.UNREADABLE || it.kind == StoreCap.Kind.DOOR) && it.ts < cutoff
        }.mapTo(LinkedHashSet()) { it.id }
        gids += due
        val expired = HashSet<String>()
        // High-risk mode's due packets are dropped and counted as expired.
        val letGo = keepLessNow()
        gids += letGo
        expired += letGo
        // Timer-due rows split into those dropped with their packets and those whose packets are
        // still carried.
        val (timerNow, reopens) = timerNow(timers, gids, clock)
        gids += timerNow
        expired += timerNow
        expired += reopens
        carried += reopens
        // Gone entries that expired are removed from table g.
        forgetGone(gone.expire(now))
        // At most 2,000 public packets.
        val public = index.values.filter { it.kind == StoreCap.Kind.PUBLIC }
        if (public.size > MAX_PUBLIC) {
            val byId = messages.filter { it.public }.associateBy { it.id }
            val receipted = synchronized(ids) { public.filter { it.id in myReceipts }.mapTo(HashSet()) { it.id } }
            // Each public entry is classed as an introduction, a verified sender or not verified,
            // and marked as own or not, for StoreCap.everyone.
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
            gids += StoreCap.everyone(held, MAX_PUBLIC)
        }
        // Rows already dropped with their packets aren't handled twice.
        carried -= gids
        // Carried rows lose only their copies and stay stored as unreadable.
        forgetStored(carried, packets = false, listed = expired)
        // Store-size overflow is judged on what remains.
        gids += StoreCap.overflow(index.values.filter { it.id !in gids })
        forgetStored(gids, listed = expired)
        gids.size
    }
    // Cleared here, so compactIfFull can queue the next pass.
    compacting = false
    if (carried.isNotEmpty()) {
        DebugTools.log("timer: ${carried.size} message(s) gone, their packets still carried")
        notifyUi()
    }
    if (removed > 0) DebugTools.log("store: removed $removed packets")
    if (removed > 0) notifyUi()
    // The next expiry is armed from what remains.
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
        // Held rows of this group that aren't already being dropped.
        val held = kept.filterKeys { it !in skip && kept[it]!!.group == group }
        due += Disappear.due(held.mapValues { it.value.at }, seconds, now)
    }
    if (due.isEmpty()) return emptySet<String>() to emptySet()
    // Messages whose packets are still carried lose only their copies; the rest lose their
    // packets too.
    val openable = ArrayList<String>()
    val unopenable = ArrayList<String>()
    for (gid in due) {
        // A row whose packet still opens, as Disappear.carries judges, loses only its copy; the
        // others go entirely.
        if (Disappear.carries(stillOpens(gid))) openable += gid else unopenable += gid
    }
    // Every due row is recorded as gone first, so later arrivals are only carried.
    putGone(due)
    // First the rows to drop with their packets, then the rows kept as carried.
    return unopenable.toHashSet() to openable.toHashSet()
}

/** Reads a packet from disk the way the store does, then whether it still opens. */
private fun stillOpens(gid: String): Boolean = try {
    val db = db ?: return false
    // Reads the row the way scan does and tries to open it with the loaded groups.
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
    // Full removal deletes rows in p and h; copies-only deletes only h.
    if (packets) delete(drop.toList()) else deleteCopies(drop.toList())
    for (gid in drop) {
        // No longer held for expiry either way.
        kept.remove(gid)
        if (packets) {
            // Totals shrink by the removed entry's size.
            index.remove(gid)?.let { old ->
                indexBytes -= old.size
                if (old.kind == StoreCap.Kind.DOOR) { doorCount--; doorBytes -= old.size }
            }
        } else {
            // The packet stays stored but can no longer be read here.
            index[gid]?.let {
                index[gid] = StoreCap.Entry(it.id, it.ts, it.size, StoreCap.Kind.UNREADABLE)
            }
        }
    }
    val gone = drop.toHashSet()
    // Dropped rows leave view, the id set, the marks, the waiting checks and the delivery records.
    messages.removeAll { it.id in gone }
    messageIds.removeAll(gone)
    shownAs.values.removeAll(gone)
    val waited = unchecked.forget(gone)
    deliveries.forget(gone)
    val dirty = HashSet<Keys>()
    // Listed rows that were still waiting give up their message keys.
    for (p in waited) if (p.row != null && p.row in listed) p.item.o.leaf?.let { it.forget(); dirty += p.item.k }
    for (k in dirty) saveMessageKeys(k)
    reactions.forget(gone)
    // Notifications for these rows are forgotten.
    app?.let { Notifier.forget(it, gone) }
}





    /** The held packets that high-risk mode lets go of now, recorded as gone first. */
    private fun keepLessNow(): Set<String> {
        val ctx = app ?: return emptySet()
        // Only in high-risk mode.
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
        // Each due row needs a held entry and a router key; others are skipped.
        val dropped = due.mapNotNull { k ->
            val held = kept[k] ?: return@mapNotNull null
            val key = packetKey(k) ?: return@mapNotNull null
            GoneList.Entry(key, held.ts, held.group)
        }
        // The in-memory list returns what it pushed out.
        val evicted = gone.add(dropped)
        // Inserted in one transaction; a store error is logged while the in-memory list stays
        // updated.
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
        // What the list pushed out is deleted from table g.
        forgetGone(evicted)
    }

    /** Deletes these keys from table g, 500 at a time. */
    private fun forgetGone(keys: List<String>) {
        if (keys.isEmpty()) return
        try {
            // At most 500 placeholders per statement.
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
            // Loaded entries are added; what the list pushes out or has expired is deleted from
            // the table.
            forgetGone(gone.add(loaded) + gone.expire(System.currentTimeMillis()))
        } catch (e: SQLiteException) { DebugTools.log("store: can't read the gone list: $e") }
        }
    }

    /** Drops, on the io thread, the stored packets that are no longer kept. */
    fun keepLess() { io.execute {
        if (!allKeys || stopped) return@execute
        // Runs inside the messages lock; due rows are dropped with their packets and listed as
        // expired.
        val n = synchronized(messages) { keepLessNow().also { due ->
            forgetStored(due, listed = due)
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
        // Without the history key the copies can't be opened, so none is found.
        val key = getHistoryKey() ?: return emptyList()
        val out = ArrayList<String>()
        runCatching { db.rawQuery("SELECT id,data FROM h", null).use { c ->
            while (c.moveToNext()) {
                val id = c.getString(0)
                // Each copy is opened to learn its group and epoch; copies that don't open are
                // skipped.
                val m = History.open(key, id, c.getBlob(1)) ?: continue
                val held = expired[m.group] ?: continue
                // History.goesWith decides from the expired and remaining epochs.
                if (History.goesWith(m, held.first, held.second)) out.add(id)
            }
        } }
        return out
    }


    /** Queues a compaction once the store or the door share is over its cap. */
    private fun compactIfFull() {
        // One pass queued at a time, and none before every group is loaded.
        if (compacting || !allKeys) return
        val full = synchronized(messages) {
            // Full when the byte total or the 21,000-entry count is over its cap, or the door
            // share is full.
            !(indexBytes <= 46137344L && index.size <= 21000 &&
                !StoreCap.doorFull(doorCount, doorBytes))
        }
        if (!full) return
        compacting = true
        io.execute { compact() }
    }


    /** Deletes the history copies with these ids. */
    private fun deleteCopies(ids: List<String>) {
        val db = db ?: return
        try {
            // Deleted in chunks of 500 ids.
            for (c in ids.chunked(500)) {
                val args = c.toTypedArray()
                val ph = c.joinToString(",") { "?" }
                db.delete("h", "id IN ($ph)", args)
            }
        } catch (e: SQLiteException) { DebugTools.log("store: can't delete copies: $e") }
    }

    private fun delete(ids: List<String>) {
        val db = db ?: return
        // Packets and their copies go together in one transaction.
        db.beginTransaction()
        try {
            for (chunk in ids.chunked(500)) {
                val args = chunk.toTypedArray()
                db.delete("p", "id IN (${chunk.joinToString(",") { "?" }})", args)
                db.delete("h", "id IN (${chunk.joinToString(",") { "?" }})", args)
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
        // A packet id already indexed: the packet is stored under its StoreCap name instead.
        if (index.containsKey(p.id)) {
            id = StoreCap.name(p, false)
            // If the packet already stored under this id yields the same name, it is the same
            // packet and its id is returned.
            if (packetKey(p.id) == id) return p.id
            // A name already taken is returned unchanged.
            if (index.containsKey(id)) return id
        }
        try {
            // An existing row with the id is left as it is.
            db?.insertWithOnConflict("p", null, ContentValues().apply {
                put("id", id); put("ts", p.ts); put("ttl", p.ttl); put("cipher", p.cipher); put("at", at)
            }, SQLiteDatabase.CONFLICT_IGNORE)
        } catch (e: SQLiteException) {
            DebugTools.log("store: can't save a packet: $e")
            // A failed write leaves the index untouched.
            return id
        }
        // Indexed size is the cipher plus 18.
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
        // Only a stored copy with the same time and cipher, under its id or router key, and with a
        // lower ttl is raised.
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
            // LoRa and MeshCore skip receipts and off-radio packets.
            LoraLink.PEER, MeshCoreLink.PEER -> synchronized(ids) { receiptIds.contains(MeshRouter.key(p)) }
            else -> false
        }
        if (seen) return
        // The router's record of where the packet came from, asked only for the radio and Nostr
        // links.
        val source = if (peer == LoraLink.PEER || peer == MeshCoreLink.PEER || NostrLink.owns(peer)) router?.source(p) else null
        // An empty source means our own origin: then our messages and receipts count as ours.
        val ours = source == "" && synchronized(ids) {
            p.id in mine || p.id in myReceipts
        }
        when {
            // Each peer goes to the link that owns it; a missing link drops the packet.
            WifiLinks.owns(peer) -> wifi?.links?.send(peer, p)
            // Nostr returns before the hand-off record below; that link was given markHandedOff in
            // setInternet.
            NostrLink.owns(peer) -> { nostr?.send(p, ours, source ?: ""); return }
            peer == LoraLink.PEER -> { val l = lora ?: return; l.offer(p, ours) }
            peer == MeshCoreLink.PEER -> { val l = meshcore ?: return; l.offer(p, ours) }
            else -> { val send = sender ?: return; send(peer, p) }
        }
        // Radio links count as a hand-off only when the packet fits their protocol.
        val fits = !(peer == LoraLink.PEER || peer == MeshCoreLink.PEER) ||
            (if (peer == LoraLink.PEER) Meshtastic.fits(p) else MeshCore.fits(p))
        if (fits) {
            // Counted as handed off; own receipts also start their expiry clock.
            markHandedOff(p.id, Journey.Link.ofPeer(peer))
            if (synchronized(ids) { p.id in myReceipts }) handedOffNow(p.id)
        }
    }

    /**
     * Notes that one of our own ids left over a link, and saves the
     * hand-off list to the preferences.
     */
    private fun markHandedOff(id: String, link: Journey.Link? = null) {
        val s = synchronized(ids) {
            // Only own message ids, and only their first hand-off.
            if (id !in mine || !handedOff.add(id)) return
            // The link and time are saved, when they have a saved form.
            if (link != null) Journey.Left(link, System.currentTimeMillis()).saved
                ?.let { handedOffOver[id] = it }
            // Keep only the entries whose ids are still remembered.
            if (handedOffOver.size > handedOff.size) handedOffOver.keys.retainAll(
                handedOff.toList().toSet()
            )
            handedOff.toList() to saveOver(handedOffOver)
        }
        // Starts the held packet's clock if it was waiting.
        handedOffNow(id)
        // The list and its link records are saved together.
        app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)?.edit()
            ?.putString("handedOff", s.first.joinToString(","))
            ?.putString(OVER_PREF, s.second)
            ?.apply()
        notifyUi()
    }

    /** Writes the map as comma-separated id=value pairs. */
    private fun saveOver(m: Map<String, String>) =
        m.entries.joinToString(",") { "${it.key}=${it.value}" }

    /** Reads back what saveOver wrote, keeping only values that parse. */
    private fun parseOver(s: String): Map<String, String> = s.split(',')
        .mapNotNull { e -> e.indexOf('=').takeIf { it > 0 }?.let {
            // Split at the first =: ab12=xyz gives ab12 and xyz, kept only if Journey.Left.parse
            // accepts xyz; an entry starting with = is dropped.
            e.substring(0, it) to e.substring(it + 1)
        }?.takeIf { Journey.Left.parse(it.second) != null } }
        .toMap()

    /**
     * Starts the clock of a held packet that was waiting for its
     * hand-off (at == -1).
     */
    private fun handedOffNow(id: String) { synchronized(messages) {
        // Only a held packet still waiting at -1 is started.
        val held = kept[id] ?: return
        if (held.at != -1L) return
        val at = clock()
        kept[id] = KeepLess.Held(at, held.ts, held.group)
        // The stored row is updated only if it still waits.
        try { db?.execSQL("UPDATE p SET at = ? WHERE id = ? AND at = ?", arrayOf(at, id, -1L)) }
        catch (e: SQLiteException) { DebugTools.log("store: can't note a hand-off: $e") }
        // Mark the packet's group as due soon.
        val g = groupsHeld().firstOrNull { it.id == held.group } ?: return
        // Arms an expiry when none is armed and the group has a timer.
        dueSoon(g)
    } }




    internal fun onDeliver(p: Packet) {
        //packets on the gone list are only carried, never read
        val arrival = synchronized(messages) {
            // Without gone entries every packet is read; otherwise the gone list decides, with a
            // probe of whether the packet opens.
            if (gone.size == 0) GoneList.Arrival.READ else gone.arrival(MeshRouter.key(p)) {
                see(p) != null
            }.also { if (it == GoneList.Arrival.CARRY) save(p, StoreCap.Kind.UNREADABLE) }
        }
        // Gone packets are not read; at most they are stored as unreadable to carry on.
        if (arrival != GoneList.Arrival.READ) {
            DebugTools.log("${p.id} again: on the gone list (high-risk mode or a group's timer), only carried")
            compactIfFull()
            return
        }
        // Results carried out of the lock, to be handled on the main thread.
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
                // Stored before learning, by channel or door kind.
                save(p, place)
                val fresh = learn(s.k, s.id, s.pub, s.key, s.enc, s.name, s.ts, s.pq)
                if (fresh) DebugTools.log("introduction ${p.id}: a new member key")
                // Packets waiting on this member's key are checked now.
                resolve(s.k, s.id)
                //tell an admin when someone outside the group introduces a new key
                val k = s.k
                val now = System.currentTimeMillis()
                // Only for a fresh key of a non-member in a private group where this phone is a
                // current admin, not removed, the id not declined, and not alerted too recently.
                if (fresh && !k.isPublic && !k.removed && s.id != k.me && s.id !in k.members &&
                    k.ring.currentOrNull()?.admins?.contains(k.me) == true && s.id !in declined(k) &&
                    Joining.alertDue(joinAlertAt[k.id] ?: 0L, now)
                ) {
                    joinAlertAt[k.id] = now
                    // Shown as a message on the main thread.
                    main.post {
                        onIncoming?.invoke(Message("join-${s.id}", System.currentTimeMillis(), s.id, s.name, "asks to join",
                            group = k.code))
                    }
                }
            }
            is Seen.NewKey -> {
                // Worked out before acceptRekey, for the door kind and the answer below.
                val verdict = signed(s)
                // The epoch current before, for answerBehind's check.
                val before = s.k.ring.currentOrNull()
                if (acceptRekey(s)) {
                    //an accepted new key clears the stored introduction time
                    app?.getSharedPreferences("mesh", Context.MODE_PRIVATE)
                        ?.edit()?.remove("introAt.${s.k.id}")?.apply()
                    // Taking a key may make stored packets readable, so a rescan is queued.
                    rescan = true
                }
                val k = s.k
                save(p, doorKind(k, s.o.message.sender, verdict))
                //a random delay spreads the answers of several members
                if (s.door == k.door && verdict && k.ring.behind(s.r, s.o.message.sender)) {
                    // The sender is behind: after up to three seconds this phone may rekey, if
                    // nothing changed.
                    main.postDelayed({ io.execute { answerBehind(k, s.r.made, before) } },
                        rnd.nextInt(3000).toLong())
                }
                // Pending removals are finished after a random delay of up to three seconds.
                if (k.ring.stillToRemove().isNotEmpty()) {
                    main.postDelayed({ io.execute { finishRemovals(k) } }, rnd.nextInt(3000).toLong())
                }
                // A new key may settle leave records and quiet clocks.
                sweepLeaving(k)
                sweepQuiet(k)
            }
            is Seen.Receipt -> {
                val verdict = check(s.k, s.o)
                val at = clock()
                // Stored by the kind for its verdict.
                val id = save(p, StoreCap.received(verdict), at)
                // Unless forged, held for expiry once, starting now.
                if (verdict != false && id !in kept) { kept[id] = KeepLess.Held(at, p.ts, s.k.id); dueSoon(s.k) }
                // Receipts stay off the radio links.
                synchronized(ids) { receiptIds.add(MeshRouter.key(p)) }
                if (verdict == true) {
                    deliveries.add(s.k.id, s.r)
                    quietReceipt(s.k, s.r)
                    val confirmed = Receipt.ids(s.r.text)
                    val ofMine = synchronized(ids) { confirmed.count { it in mine } }
                    DebugTools.log("receipt ${p.id} confirms ${confirmed.size} message(s), $ofMine of mine")
                } else if (verdict == null) {
                    // Waits for the sender's key.
                    unchecked.receipt(s.o.key, s.k, s.o.message.sender, Pending(s.k, s.o, s.r))
                } else DebugTools.log("dropped receipt ${p.id}: signature doesn't check")
            }
            is Seen.Msg -> {
                // Reactions and notices in private groups aren't listed as rows.
                val silent = !s.m.public && s.m.silent
                if (!s.m.public && s.m.offRadio) {
                    synchronized(ids) { receiptIds.add(MeshRouter.key(p)) }
                }
                val verdict = check(s.k, s.o)
                // A failed signature keeps the packet only as unreadable.
                if (verdict == false) {
                    save(p, StoreCap.Kind.UNREADABLE)
                    DebugTools.log("dropped ${p.id}: signature doesn't check")
                } else {
                    // Already stored under this id, and either shown by mark or our own.
                    val duplicate = index.containsKey(p.id) &&
                        (shownAs.containsKey(s.o.mark) || s.m.sender == deviceId)
                    if (duplicate) DebugTools.log("${p.id} again: already shown")
                    else {
                        val at = clock()
                        // save may return another name when the id is taken; the row uses it.
                        val id = save(p, if (s.m.public) StoreCap.Kind.PUBLIC else StoreCap.Kind.GROUP, at)
                        if (!s.m.public && id !in kept) {
                            kept[id] = KeepLess.Held(at, p.ts, s.k.id)
                            dueSoon(s.k)
                        }
                        val note = if (verdict == true) s.m else s.m.copy(verified = false)
                        val shown = if (id == p.id) note else note.copy(id = id)
                        // A history copy is kept under the row id.
                        remember(id, s.k, s.o)
                        //a verified message uses up its leaf key
                        val token = s.o.leaf
                        if (verdict == true && token != null) {
                            token.forget()
                            saveMessageKeys(s.k)
                        }
                        // Another member's message dated after rejoining began ends rejoining.
                        if (s.k.rejoining && shown.sender != deviceId && shown.ts >= s.k.rejoiningSince) {
                            setRejoining(s.k, 0L)
                        }
                        when {
                            // A leave note is marked shown; verified notes are taken at once,
                            // others wait for the key.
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
                            // Reactions and timer notices: the reaction is listed once verified,
                            // or waits for the key.
                            silent -> {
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
                                // Verified private rows may set quiet clocks.
                                if (!shown.public && verdict == true) quietSaw(s.k, s.o, true)
                                val added = messageIds.add(shown.id)
                                if (added) {
                                    // Inserted after the last row not newer: times [5, 8, 10] and
                                    // a new 8 go at index 2.
                                    val index = messages.indexOfLast { it.ts <= shown.ts } + 1
                                    messages.add(index, shown)
                                    shownAs[s.o.mark] = shown.id
                                }
                                // Unverified rows wait for the sender's key.
                                if (verdict == null) unchecked.message(s.o.key, s.k, s.o.message.sender, shown.id, added,
                                    Pending(s.k, s.o, null))
                                if (added && !shown.public && shown.sender == deviceId) {
                                    deliveries.sent(s.k.id, shown.id)
                                }
                                DebugTools.log(
                                    "received ${p.id} ${if (shown.public) "public" else "group"} photo=${shown.photo?.size ?: 0} voice=${shown.voice?.size ?: 0} verified=${shown.verified}")
                                // Only newly shown rows from others in private groups are
                                // acknowledged and announced.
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
        val message = incoming
        if (message != null) {
            // How the packet travelled, if the router knows its source, rides on the receipt.
            val note = Journey.Link.ofPeer(router?.source(p))?.let { Journey.Note.of(p.ttl, it) }
            val keys = toAck
            main.post {
                // Queued on the main thread, where acks are batched.
                if (keys != null) ack(p.id, keys, note)
                onIncoming?.invoke(message)
            }
        }
        //rescans requested while one is queued are merged into it
        if (rescan && rescanQueued.compareAndSet(false, true)) io.execute {
            rescanQueued.set(false)
            val l = scan(); synchronized(messages) { applyLoaded(l) }
            nostr?.resubscribe()
            listOfNotNull(active).plus(others).forEach { introIfDue(it) }
            notifyUi()
        }
        // A full store queues compaction.
        compactIfFull()
        notifyUi()
    }

    private fun keysOf(code: String): Keys? =
        active?.takeIf { it.code == code } ?: others.find { it.code == code }

    private fun see(p: Packet, with: List<Keys> = listOfNotNull(active) + others + listOfNotNull(publicKeys)): Seen? {
        // The mailbox part of the id picks which crypto to try.
        val mb = Packet.mailbox(p.id)
        for (k in with) {
            for (e in k.ring.all()) {
                // Only epochs whose mailbox matches are tried.
                if (e.group.mailbox != mb) continue
                e.open(p)?.let { return message(k, it) }
                e.openReceipt(p)?.let { r ->
                    val m = asMine(r.message, k.me) ?: return Seen.Forged
                    return Seen.Receipt(m, k, r)
                }
            }
            // The public channel has a plain signed mailbox.
            if (k.isPublic && k.door.crypto.mailbox == mb) k.door.crypto.openSigned(p)?.let { return message(k, it) }
            // An intro that fails introduction()'s checks is forged.
            if (k.intros.mailbox == mb) k.intros.openSigned(p)?.let { return introduction(k, it) ?: Seen.Forged }
            if (!k.isPublic) for (d in listOf(k.door) + k.oldDoors) {
                if (d.rekeys.mailbox != mb) continue
                val o = d.rekeys.openSigned(p) ?: continue
                // A rekey body that doesn't decode is forged.
                val r = o.extra?.let { Rekey.decode(it) } ?: return Seen.Forged
                return Seen.NewKey(k, o, r, p.id, d)
            }
        }
        // No loaded key opened it.
        return null
    }

    private fun message(k: Keys, o: GroupCrypto.Opened): Seen? {
        // A message whose sender is rejected is forged.
        val m = asMine(o.message, k.me) ?: return Seen.Forged
        // The target mark identifies the message across copies.
        val t = m.copy(mark = About.Target.of(o))
        // Public messages are word-filtered; private ones are tagged with the group's code.
        return Seen.Msg(
            if (k.isPublic) filtered(t.onPublic(o.said)) else t.copy(group = k.code),
            k,
            o
        )
    }

    private fun reaction(m: Message, k: Keys, ref: String): Reactions.Entry? {
        // Only reactions with a target make an entry; the entry's id is the packet id of ref.
        val r = m.about as? About.Reaction ?: return null
        val to = r.target ?: return null
        return Reactions.Entry(k.id, to.key, m.sender, m.text, m.ts, StoreCap.packetId(ref))
    }

    /**
     * Cached after the first read. Inside the lock, a stored key is read; if the vault gives none
     * while its prefs still list one, null is returned rather than making a new key; otherwise 32
     * random bytes are made and saved.
     */
    private fun getHistoryKey(): ByteArray? { historyKeyHeld?.let { return it }; return synchronized(historyLock) { historyKeyHeld ?: run { val c = app ?: return null; val k = Vault.get(c, "history") ?: run { if (c.getSharedPreferences("vault", Context.MODE_PRIVATE).contains("history")) return null; ByteArray(32).also { rnd.nextBytes(it); Vault.put(c, "history", it) } }; historyKeyHeld = k; k } } }
    private fun remember(id: String, k: Keys, o: GroupCrypto.Opened) {
        // Only messages opened with a one-time key are copied.
        val w = o.leaf ?: return
        val dbk = getHistoryKey() ?: return
        // The copy records the group, epoch, leaf index and counter so fromHistory can rebuild the
        // opening.
        val blob = History.seal(dbk, id, k.id, w.epoch.id, o, w.index, w.counter) ?: return
        // The first copy under an id stays.
        runCatching { db?.insertWithOnConflict("h", null, ContentValues().apply { put("id", id); put("data", blob) }, SQLiteDatabase.CONFLICT_IGNORE) }
    }

    private fun fromHistory(id: String, blob: ByteArray): Seen.Msg? {
        val d = History.open((getHistoryKey() ?: return null), id, blob) ?: return null
        // Only active and other groups are searched, not the public channel.
        val k = (listOfNotNull(active) + others).firstOrNull { it.id == d.group } ?: return null
        // The epoch is found by id, else by hash; none means the copy can't be used.
        val e = k.ring.all().firstOrNull { it.id == d.epoch } ?: k.ring.all().firstOrNull { it.hash == d.epoch } ?: return null
        val o = d.opened
        // Rebuilds the leaf and opener so the row behaves as if just opened.
        o.leaf = Leaf(e, d.index, d.counter); o.opener = e
        val m = asMine(o.message, k.me) ?: return null
        return Seen.Msg(m.copy(group = k.code, mark = About.Target.of(o)), k, o, true)
    }
    /**
     * Packets made here start at MAX_TTL, with the time taken from hideTime.
     */
    private fun GroupCrypto.packet(id: String, at: Long, ct: ByteArray) = Packet(id, hideTime(at, ct), MAX_TTL, ct)
    private fun introduction(k: Keys, o: GroupCrypto.Opened): Seen.Intro? {
        val x = o.extra ?: return null
        // Layout: type byte, compressed key (33 bytes), uncompressed key (65 bytes), then an optional ML-KEM key.
        val mlkem = x.size == 1283 && x[0] == 3.toByte()
        // A 99-byte type 2 intro is accepted only on the public channel.
        if (!mlkem && (!k.isPublic || x.size != 99 || x[0] != 2.toByte())) return null
        // The post-quantum key must encapsulate; the rest is checked like type 2.
        if (mlkem && MlKem.encapsulate(x.copyOfRange(99, x.size)) == null) return null
        val pub = x.copyOfRange(1, 34)
        val enc = x.copyOfRange(34, 99)
        val who = o.message.sender
        // The id must follow from the signing key, and the encryption key must parse.
        if (P256.memberId(pub) != who || P256.fromUncompressed(enc) == null) return null
        if (o.message.name.toByteArray(Charsets.UTF_8).size > MAX_NAME_BYTES) return null
        val key = P256.decompress(pub) ?: return null
        // Signed by the introduced key itself.
        if (!P256.verify(key, o.digest, o.signature)) return null
        return Seen.Intro(k, who, pub, key, enc, o.message.name, o.message.ts, if (mlkem) x.copyOfRange(99, x.size) else null)
    }

    private fun asMine(m: Message, me: String): Message? {
        // Senders.shown decides the displayed sender; null rejects the message.
        val s = Senders.shown(m.sender, me, deviceId) ?: return null
        return if (s == m.sender) m else m.copy(sender = s)
    }

    /**
     * Others' public names and text are word-filtered; own ones are not.
     */
    private fun filtered(m: Message): Message = if (m.sender == deviceId) m else m.copy(name = WordFilter.clean(m.name), text = WordFilter.clean(m.text))
    private fun ack(id: String, k: Keys, journey: Journey.Note? = null) {
        val n = SystemClock.uptimeMillis()
        // The first ack of a batch starts the timer after ReceiptBatch.QUIET_MS.
        if (pendingAcks.isEmpty()) { firstAck = n; main.postDelayed({ ackTimer() }, ReceiptBatch.QUIET_MS) }
        lastAck = n
        pendingAcks.add(Triple(id, k, journey))
    }

    private fun ackTimer() {
        if (pendingAcks.isEmpty()) return
        val t = SystemClock.uptimeMillis()
        // Due: flushed after a random spread below ACK_SPREAD_MS.
        if (ReceiptBatch.due(firstAck, lastAck, t)) {
            main.postDelayed({ flushAcks() }, rnd.nextInt(ACK_SPREAD_MS).toLong())
            return
        }
        // Otherwise waits until the quiet period after the last ack or the batch's longest wait,
        // whichever comes first, at least 10 ms.
        val d = maxOf(10L, minOf(lastAck + ReceiptBatch.QUIET_MS, firstAck + ReceiptBatch.MAX_WAIT_MS) - t)
        main.postDelayed({ ackTimer() }, d)
    }

    private fun flushAcks() {
        if (stopped) return
        val r = router ?: return
        // Taken and cleared, so acks added during the flush go to the next batch.
        val list = pendingAcks.toList()
        pendingAcks.clear()
        val highRisk = app?.let { HighRisk.on(it) } ?: false
        // Acks grouped by group, then into batches; each batch is one receipt packet.
        for ((k, group) in list.groupBy { it.second }) for (batch in Receipt.batchesOf(group.map { Receipt.Entry(it.first, it.third) })) {
            val sk = k.receipts
            val pid = Packet.newId(sk.mailbox)
            val now = System.currentTimeMillis()
            // The high-risk flag is passed to Receipt.text.
            val payload = sk.seal(pid, now, k.me, name, Receipt.text(batch, highRisk)) { k.sign(it) }
            val p = sk.packet(pid, now, payload)
            val key = MeshRouter.key(p)
            // Receipts stay off the radio links and count as own.
            synchronized(ids) { receiptIds.add(key); myReceipts.add(pid) }
            synchronized(messages) {
                val at = clock()
                // Held for expiry from now.
                kept[save(p, StoreCap.Kind.GROUP, at)] = KeepLess.Held(at, p.ts, k.id)
            }
            r.publish(p)
        }
    }

    /**
     * Sends under this phone's name; true when the packet fits a Meshtastic frame.
     */
    fun send(text: String, publicMsg: Boolean = false, photo: ByteArray? = null, group: String? = null, replyTo: Message? = null, voice: ByteArray? = null): Boolean = post(false, name, text, publicMsg, photo, group, replyTo, voice)
    /**
     * Board posts are public, with the name marked as from the Wi-Fi board.
     */
    fun sendFromBoard(who: String, text: String) { post(true, "$who (Wi-Fi board)", text, true) }


    /** Drops rows of other members that their group's leave book hides. */
    private fun shown(all: List<Message>): List<Message> {
        val books = HashMap<String, LeaveBook?>()
        // One leave book per group, looked up once; null when the group has none worth checking.
        fun book(code: String?): LeaveBook? = books.getOrPut(code ?: "") {
            // Public groups and empty books are skipped.
            held(code)?.takeUnless { it.isPublic }?.let { leavingOf(it) }?.takeUnless { it.isEmpty() }
        }
        return all.filter { m ->
            m.public || m.sender == deviceId || book(m.group)?.hides(m.sender, m.ts) != true
        }
    }

    /** Whether we are the only admin of a group that still has other members. */
    fun onlyAdmin(code: String): Boolean {
        val k = held(code) ?: return false
        val epoch = k.ring.currentOrNull() ?: return false
        if (k.isPublic || k.removed || !epoch.admins.contains(k.me)) return false
        val others = epoch.members.filter { it != k.me }
        if (others.isEmpty()) return false
        // Only when no other member is an admin.
        return others.none { epoch.admins.contains(it) }
    }

    /** Where one of our sent messages has got to. */
    class Journeyed(
        val steps: List<Journey.Step>,
        val carried: Boolean,
        val confirmed: Boolean,
    )


    /**
     * Seals one message for a group, or signs it for the public board, then stores,
     * shows and publishes it. Returns whether the packet fits a Meshtastic frame.
     */
    private fun post(board: Boolean, from: String, text: String, publicMsg: Boolean, photo: ByteArray? = null, to: String? = null, replyTo: Message? = null, voice: ByteArray? = null, clock: Long? = null, at: Long? = null): Boolean {
        if (stopped) return true // it was shut down — never reopen a channel
        if (voice != null && (publicMsg || board)) return true // voice is for sealed groups only
        if (clock != null && (publicMsg || board)) return true // a timer only runs in a sealed group
        val engineRouter = router ?: return true // nobody is listening — nothing to send over
        val now = at ?: System.currentTimeMillis()
        /**
         * A given group code wins over the active one.
         */
        val activeCode = to ?: MeshEngine.activeCode
        /**
         * No group, or the one being left: nothing is sent.
         */
        if (!publicMsg && (activeCode.isEmpty() || activeCode == leaving)) return true
        /**
         * Finds the keys among active and others, else loads them.
         */
        val active = if (publicMsg) null else MeshEngine.active?.takeIf { it.code == activeCode } ?: others.firstOrNull { it.code == activeCode } ?: keys(activeCode)
        val target = (if (publicMsg) publicKeys else active) ?: return true
        if (!publicMsg && target.removed) return true // we were removed from the group
        if (clock != null && (!target.joined || activeCode == leaving)) return true
        // Not joined yet: hold the message until we are.
        if (!publicMsg && !target.joined) {
            // Held per group id until acceptRekey adds a key and sends them.
            synchronized(waiting) { waiting.getOrPut(target.id) { ArrayList() }.add(Waiting(from, text, photo, voice)) }
            return true
        }
        /**
         * May send an intro first, since this phone is writing.
         */
        introIfDue(target, true)
        val (id, packet, shown) = synchronized(messages) {
            val cr = target.group
            val pid = Packet.newId(cr.mailbox)
            // Board posts use a web- sender id.
            val wire = if (board) "web-${target.me}" else target.me
            // Only private non-board messages carry a reply.
            val about = if (publicMsg || board || clock != null) null else replyTo?.let { About.target(it, target.code) }?.let { About.Reply(it) }
            // The finder note rides only when it is wanted and the setting allows it.
            val telling = clock == null && FinderNote.wanted(text, publicMsg, board, photo != null, voice != null, about != null)
            val forMe = if (telling) app?.let { FinderPrefs.writes(it) } == true else false
            val note = if (forMe) FinderNote.field(linkId) else null
            // A clock rides in the quiet field.
            val timed = clock?.let(QuietClock::field)
            val (cipher, mark) = sealOne(target, cr, publicMsg, pid, now, wire, from, text, photo, about, voice, timed, note)
            val p = cr.packet(pid, now, cipher)
            // Group messages are also kept for expiry.
            if (publicMsg) save(p, StoreCap.Kind.PUBLIC) else {
                // Held at -1 until handed off.
                save(p, StoreCap.Kind.GROUP, at = -1L)
                kept[pid] = KeepLess.Held(-1L, p.ts, target.id)
            }
            // Board rows show the web- id as sender.
            val by = if (board) wire else deviceId
            val rowPhoto = if (publicMsg) null else photo
            // Private rows carry the group code.
            val rowGroup = if (publicMsg) null else active?.code
            val rowVoice = if (publicMsg) null else voice
            val notice = if (publicMsg || board || clock == null) null else Notice.Clock(clock)
            val shown = Message(pid, now, by, from, text, publicMsg, rowPhoto, rowGroup, about = about, mark = mark, voice = rowVoice, notice = notice)
            messages.add(if (publicMsg) filtered(shown) else shown)
            messageIds.add(pid)
            // Recorded as sent for delivery tracking.
            if (!publicMsg) deliveries.sent(target.id, pid)
            // The mark and row go on for the quiet clock's local effect, applied under the first
            // 16 characters of the id.
            Triple(pid, p, if (publicMsg || board) null else mark to shown)
        }
        /**
         * Board posts are not counted as own.
         */
        if (!board) synchronized(ids) { mine.add(id) }
        // A timer change we send takes effect here at once.
        shown?.let { (mark, message) ->
            QuietClock.effect(message)?.let { quietApply(target, target.me, id.take(16), mark?.mark ?: "", now, it, text) }
        }
        /**
         * Board posts are published with the BOARD tag.
         */
        engineRouter.publish(packet, if (board) BOARD else "")
        notifyUi()
        /**
         * Early returns also report true.
         */
        return Meshtastic.fits(packet)
    }

    /**
     * Seals one message: with a one-time message key when one is available, otherwise
     * with the group key (plainly signed for the public board). Returns the cipher and
     * the message's target, when it could be read back.
     */
    private fun sealOne(
        k: Keys, cr: GroupCrypto, publicMsg: Boolean, id: String, ts: Long, wire: String,
        from: String, text: String, photo: ByteArray?, about: About? = null,
        voice: ByteArray? = null,
        quiet: ByteArray? = null,
        note: ByteArray? = null,
    ): Pair<ByteArray, About.Target?> {
        var shown: About.Target? = null
        val ring = if (publicMsg) null else k.ring.currentOrNull()
        val chain = ring?.messageKeys
        // This phone's index in the message keys; -1 when not listed.
        val at = if (chain != null) chain.index(k.me) else -1
        // Takes the next step only when this phone is listed.
        val step = if (chain != null && at >= 0) chain.takeNext() else null
        val key = if (chain != null && step != null) chain.key(at, step) else null
        // A given quiet-clock field wins; otherwise the finder note rides on plain group messages only.
        val shipped = quiet
            ?: note?.takeIf { about == null && !publicMsg }?.let { FinderNote.radioFirst(it, wire, from, text, key != null) }
        // The one-time path needs a ring, a chain, a step and a key.
        val cipher = if (ring != null && chain != null && step != null && key != null) {
            val first = cr.sealWith(key, at, step, id, ts, wire, from, text, photo, about = about, voice = voice, fifth = shipped) { k.sign(it) }
            // Read it straight back to remember what we sent.
            val mine = cr.openWith(key, at, step, Packet(id, ts, 0, first), ts)
            mine?.let {
                // The read-back copy records its leaf so remember can store it.
                it.leaf = Leaf(ring, at, step)
                remember(id, k, it)
                shown = About.Target.of(it)
            }
            // The used step is forgotten and saved, so it is not used again.
            chain.forget(at, step)
            saveMessageKeys(k)
            first
        } else {
            // Public messages carry no photo, reply, voice or quiet field.
            val sealed = cr.seal(id, ts, wire, from, text, photo = if (publicMsg) null else photo, about = if (publicMsg) null else about, voice = if (publicMsg) null else voice, fifth = if (publicMsg) null else shipped) { k.sign(it) }
            // Private messages are read back for their target mark.
            if (!publicMsg) shown = cr.openSigned(Packet(id, ts, 0, sealed))?.let { About.Target.of(it) }
            sealed
        }
        return cipher to shown
    }

    /** Whether a reply or reaction can be sent to this message. */
    fun canAnswer(m: Message): Boolean {
        val k = held(m.group) ?: return false
        // Only joined, not removed members of private groups, while running, for messages that
        // have a target.
        return !k.isPublic && !k.removed && k.joined && !stopped && About.target(m, k.code) != null
    }

    /** The reaction chips shown under a message. */
    fun chips(m: Message): List<Reactions.Chip> {
        val target = About.target(m, m.group) ?: return emptyList()
        val g = groupId(m.group) ?: return emptyList()
        // Reactions from blocked senders are hidden.
        val blocked = app?.let { Moderation.blocked(it).keys } ?: emptySet()
        synchronized(messages) {
            // Blocked senders' reactions are hidden.
            return reactions.chips(g, target.key, deviceId) { blocked.isNotEmpty() && Blocks.hides(blocked, g, it) }
        }
    }

    /** Reacts with an emoji; sending the same one again takes it back. */
    fun react(m: Message, emoji: String) {
        if (stopped || !canAnswer(m) || !ReactionList.sendable(emoji)) return
        val engineRouter = router ?: return
        val k = held(m.group) ?: return
        val target = About.target(m, k.code) ?: return
        introIfDue(k, true)
        val pkt = synchronized(messages) {
            // This phone's current reaction to the target.
            val stood = reactions.mine(k.id, target.key, deviceId)
            // The same emoji again takes the reaction back.
            val next = emoji.takeUnless { stood?.text == it }.orEmpty()
            val cr = k.group
            val id = Packet.newId(cr.mailbox)
            // Always newer than our previous reaction, whatever the clock says.
            val ts = maxOf(System.currentTimeMillis(), (stood?.ts ?: 0L) + 1)
            val cipher = sealOne(k, cr, false, id, ts, k.me, name, next, null, About.Reaction(target)).first
            val p = cr.packet(id, ts, cipher)
            val key = MeshRouter.key(p)
            synchronized(ids) {
                myReceipts.add(id)
                receiptIds.add(key)
            }
            // Held at -1 until handed off.
            save(p, StoreCap.Kind.GROUP, at = -1L)
            kept[id] = KeepLess.Held(-1L, p.ts, k.id)
            // Recorded at once under the packet id.
            reactions.add(id, Reactions.Entry(k.id, target.key, deviceId, next, ts, id))
            p
        }
        engineRouter.publish(pkt)
        notifyUi()
    }

    /**
     * Where one of our messages stands. Null for anything not ours, and always for
     * the public board.
     */
    fun journey(m: Message, now: Long = System.currentTimeMillis()): Journeyed? {
        if (m.sender != deviceId || m.public) return null
        // Members who confirmed the message.
        val readers = synchronized(messages) { deliveries.readers(m.id) }
        // Whether it was handed off, and over which link.
        val (carried, gone) = synchronized(ids) { handedOff.contains(m.id) to handedOffOver[m.id]?.let { Journey.Left.parse(it) } }
        return Journeyed(Journey.steps(m.ts, carried, gone, readers, now), Journey.wasCarried(readers), readers.isNotEmpty())
    }

    /** Every loaded row of one group. */
    fun groupRows(code: String): List<Message> =
        synchronized(messages) { messages.filter { !it.public && it.group == code } }

    /** The active group's rows and the public board, as shown. */
    fun snapshot(): List<Message> {
        val active = activeCode
        // Rows of the active group plus the public board, filtered by the leave books.
        return shown(synchronized(messages) { messages.filter { it.public || it.group == active } })
    }

    /** Every loaded row, as shown. */
    fun snapshotAll(): List<Message> = shown(synchronized(messages) { messages.toList() })

    /** Whether battery saver is on. */
    fun batterySaver(c: Context): Boolean =
        c.getSharedPreferences("mesh", Context.MODE_PRIVATE).getBoolean("batterySaver", false)

    fun setBatterySaver(on: Boolean) {
        if (stopped) return
        val a = app ?: return
        a.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit().putBoolean("batterySaver", on).apply()
        // The Bluetooth link follows the setting, and the internet link is restarted.
        ble?.setSaver(on)
        // Reapply the internet link when it is running.
        if (nostr != null) setInternet(true)
        notifyUi()
    }

    /** Stops the internet and Wi-Fi links and Tor. */
    fun shutdown() {
        // Pending acks go out before the links stop.
        flushAcks()
        nostr?.stop(); nostr = null
        wifi?.stop(); wifi = null
        app?.let { Tor.stop(it) }
    }

    /** Whether this group can be told something right now. */
    fun canTell(code: String?): Boolean {
        val k = held(code) ?: return false
        // Only while running with a router, for a joined private group not removed and not being
        // left.
        return !stopped && router != null && !k.isPublic && !k.removed && k.joined && code != leaving
    }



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
                // Only current members who aren't admins yet.
                val picked = ids.map { memberId(keys, it) }
                    .filter { it in epoch.members && it !in epoch.admins }
                    .distinct()
                // Nothing picked means no rekey.
                ok = picked.isNotEmpty() && makeRekey(keys, emptyList(), null, epoch.admins + picked)
            }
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
            // Sealed like a message with LeaveNote.field in its quiet field.
            note = group.packet(
                id, now,
                sealOne(
                    keys, group, false, id, now, keys.me, name,
                    "\ud83d\udc4b I left the group", null, quiet = LeaveNote.field
                ).first
            )
            // Held at -1 until handed off.
            save(note, StoreCap.Kind.GROUP, -1L)
            kept[id] = KeepLess.Held(-1L, note.ts, keys.id)
        }
        synchronized(ids) {
            mine.add(note.id)
        }
        // Listed in told: makeRekey refuses this group from now on.
        synchronized(told) {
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
            // Clears every told note, so rekeys are allowed again.
            told.clear()
        }
    }

    /**
     * Whether the note left over a link.
     */
    fun noteLeft(id: String): Boolean = synchronized(ids) { handedOff.contains(id) }

    /** True while a group left cold is still gone; once it's back, it stops blocking. */
    @Synchronized
    private fun leftColdBlocks(c: Context, code: String): Boolean {
        if (!leftCold.contains(code)) return false
        // Still not saved: keeps blocking.
        if (Groups.find(c, code) == null) return true
        leftCold.remove(code)
        return false
    }

    fun isLeaving(): Boolean = leaving != null

    /** Waits up to [ms] milliseconds for a leave in progress to finish. */
    fun awaitLeft(ms: Long) {
        val until = System.nanoTime() + ms * 1_000_000L
        // Polls every 20 ms.
        while (leaving != null && System.nanoTime() < until) {
            Thread.sleep(20L)
        }
    }

    fun leave(context: Context, code: String, keeping: String? = null, done: (SavedGroup?) -> Unit) {
        if (stopped) return
        val appContext = context.applicationContext
        val keys = held(code)
        if (keys != null) {
            // Pending acks for the group are dropped.
            pendingAcks.removeAll { it.second === keys }
        }
        // Set before queueing, so the group stops taking posts at once.
        leaving = code
        io.execute {
            try {
                if (stopped) return@execute
                if (router == null) {
                    // No router running: open the store ourselves and leave offline.
                    synchronized(MeshEngine) {
                        // Left cold, so start refuses the code until it is saved again.
                        if (router == null) leftCold.add(code)
                        if (app == null) app = appContext
                        if (db == null) {
                            runCatching { db = Db(appContext!!).writableDatabase }
                                .exceptionOrNull()?.let { DebugTools.log("leave: can't open the store: $it") }
                        }
                        leaveNow(appContext!!, code, keeping, done)
                    }
                } else {
                    leaveNow(appContext!!, code, keeping, done)
                }
            } finally {
                // Cleared whatever happens.
                leaving = null
            }
        }
    }

    /**
     * Forgets a group on this phone: its rows and messages (but the note [keeping], which still
     * has to leave), its keys, its settings and its place among the saved groups. [done] gets,
     * on the main thread, the group that is current afterwards.
     */
    private fun leaveNow(c: Context, code: String, keeping: String?, done: (SavedGroup?) -> Unit) {
        // The cached keys, or loaded for this code.
        val k = held(code) ?: keys(code)
        synchronized(messages) {
            // Every held row of the group and every shown row under its code.
            val rows = kept.filterValues { it.group == k.id }.keys +
                messages.filter { !it.public && it.group == code }.map { it.id }
            forgetStored(rows.filter { it != keeping }.toHashSet())
            // Gone entries of the group are forgotten.
            forgetGone(gone.forgetGroup(k.id))
            unchecked.forgetChannel(k)
            // No longer active.
            if (active === k) { active = null; activeCode = "" }
            others = others.filter { it !== k }
        }
        synchronized(waiting) { waiting.remove(k.id) }
        // Alert ids collected before the clocks are deleted.
        val quietIds = synchronized(k.quietBook) { k.quietBook.clocks.values.map { QuietAlerts.id(k.id, it.member) } } +
            QuietAlerts.remindId(k.id)
        try {
            db?.delete("k", "grp = ?", arrayOf(k.id))
        } catch (e: SQLiteException) { DebugTools.log("leave: can't delete the group's keys: $e") }
        saveQuiet(k.id, emptyList())
        // Vault entries set to null.
        for (name in listOf("epochs.", "mkeys.", "parts.", "door.")) Vault.put(c, name + k.id, null)
        k.encs.wipe()
        MemberKeys.forget(k.id)
        val prefs = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)
        val untagged = { set: Set<String> -> set.filterNot { it.startsWith("${k.id}|") }.toSet() }
        prefs.edit().apply {
            // Per-group prefs removed.
            for (name in listOf("introAt.", "rejoining.", "removedAt.", "closed.", "timer.", "leaving.", "declined.", FinderResend.PREF))
                remove(name + k.id)
            putStringSet("checked", untagged(checkedSet()))
            putStringSet("checkedInPerson", untagged(inPersonSet()))
        }.apply()
        // Removed from the cache under every code.
        synchronized(keyCache) { keyCache.values.removeAll { it === k } }
        ReadMarks.forget(c, code)
        Moderation.forgetGroup(c, k.id)
        Notifier.forgetGroup(c, quietIds)
        val next = Groups.forget(c, code)
        DebugTools.log("left a group")
        // With a router running, the next group is loaded and links resubscribe.
        if (router != null) {
            if (next != null) savedGroupsChanged(next.code)
            nostr?.resubscribe()
            quietPassNow()
        }
        notifyUi()
        // done gets the group now current, on the main thread.
        main.post { done(next) }
    }



    /**
     * Wall clock plus the quiet offset.
     */
    fun quietNow(): Long = System.currentTimeMillis() + quietAhead


    /** Which nodes are on our Bluetooth links. */
    fun bluetoothNodes(): Set<String> = nearbyNodes() + (ble?.nodes() ?: emptySet())

    /** Every node on a Bluetooth or Wi-Fi link. */
    fun linkedNodes(): Set<String> =
        nearbyNodes() + (ble?.nodes() ?: emptySet()) + (wifi?.links?.nodes() ?: emptySet())

    /** Where one of our own messages stands: delivered, sent, or waiting. */
    fun delivery(m: Message): Delivery? {
        if (m.sender != deviceId) return null
        // Delivered when any member confirmed a private message.
        if (!m.public) synchronized(messages) { deliveries.readers(m.id) }
            .takeIf { it.isNotEmpty() }?.let { return Delivery.Delivered(it) }
        // Sent when handed off.
        if (synchronized(ids) { handedOff.contains(m.id) }) return Delivery.Sent

        // Waiting only for messages written since start.
        return if (m.ts >= startedAt) Delivery.Waiting else null
    }

    /** Stops every link and forgets the loaded groups and messages; [closeStore] also closes the store. */
    fun halt(closeStore: Boolean) {
        // Set first so other work stops.
        stopped = true
        // Every posted callback, including hourly, expiry and quiet timers, is dropped.
        main.removeCallbacksAndMessages(null)
        pendingAcks.clear()
        // Armed alerts are cleared.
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
            // Closed only when asked; otherwise forgotten.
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
        // Marks stopped without tearing anything down.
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
            // One row per group.
            d.rawQuery("SELECT data, box FROM q WHERE grp = ?", arrayOf(k.id))?.use {
                if (it.moveToNext()) quietRow(k.id, it.getString(0), it.getBlob(1)) else null
            }
        } catch (e: SQLiteException) { DebugTools.log("store: can't read the clocks: $e"); null } ?: return
        val book = QuietBook.parse(taken)
        synchronized(k.quietBook) {
            // Merged into the in-memory book.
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
        // The sealed column wins when present.
        if (box != null) {
            return getHistoryKey()?.let { QuietSeal.open(it, group, box) }.also {
                if (it == null) DebugTools.log("store: a group's clocks don't open")
            }
        }
        // Plain column lines.
        return data?.split('\n')?.filter { it.isNotEmpty() }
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
        // Nothing to seal, or no key to seal with.
        if (rows.isEmpty() || getHistoryKey() == null) return
        // Secure delete stays on while the rows are rewritten.
        runCatching { d.rawQuery("PRAGMA secure_delete = ON", null).use { it.moveToNext() } }
        rows.forEach { (group, data) -> saveQuiet(group, data.split('\n').filter { it.isNotEmpty() }) }
        runCatching { d.rawQuery("PRAGMA secure_delete = OFF", null).use { it.moveToNext() } }
        DebugTools.log("store: ${rows.size} group(s) of clocks sealed")
    }

    /** Whether any stored clocks are already behind the key. */
    private fun quietSealed(d: SQLiteDatabase): Boolean = try {
        // Any sealed row.
        d.rawQuery("SELECT 1 FROM q WHERE box IS NOT NULL LIMIT 1", null).use { it.moveToNext() }
    } catch (e: SQLiteException) { false }

    /** Every group's stored clocks; null when they can't be read. */
    private fun quietBooks(d: SQLiteDatabase): Map<String, QuietBook>? {
        val out = HashMap<String, QuietBook>()
        try {
            // Rows that don't open are left out.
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
    private fun changeQuiet(k: Keys, change: (QuietBook) -> Boolean): Boolean =
        synchronized(k.quietBook) {
            // No change: nothing saved.
            if (!change(k.quietBook)) return false
            if (!stopped) saveQuiet(k.id, k.quietBook.saved)
            true
        }

    /** Keep one group's clocks behind the key; no clocks deletes the row. */
    private fun saveQuiet(group: String, saved: List<String>) {
        try {
            // An empty book deletes the row.
            if (saved.isEmpty()) db?.delete("q", "grp = ?", arrayOf(group)) else {
                val key = getHistoryKey()
                // Without the key nothing is written.
                if (key == null) { DebugTools.log("store: no key for the clocks, not saved"); return }
                db?.let {
                    val values = ContentValues()
                    values.put("grp", group)
                    // Sealed under the history key.
                    values.put("box", QuietSeal.seal(key, group, saved))
                    it.insertWithOnConflict("q", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
        } catch (e: SQLiteException) { DebugTools.log("store: can't save the clocks: $e") }
    }

    /** A group message that may set a quiet clock or check in; applied only when it counts. */
    private fun quietSaw(k: Keys, o: GroupCrypto.Opened, checked: Boolean?) {
        if (stopped || k.isPublic) return
        // Only messages with a quiet effect.
        val effect = QuietClock.effect(o.message) ?: return
        val sender = o.message.sender
        // QuietClock.counts decides from sender, verification, opener epoch, ring and leave book.
        if (!QuietClock.counts(sender, checked, o.opener, k.ring, leavingOf(k).hides(sender, o.message.ts))) return
        val target = About.Target.of(o)
        quietApply(k, sender, target.id, target.mark, o.message.ts, effect, o.message.text)
    }

    /** Takes a clock or a check-in into the group's book and, if it changed, tells the screens. */
    private fun quietApply(k: Keys, sender: String, id: String, mark: String, ts: Long, effect: QuietClock.Effect, text: String) {
        if (stopped || k.isPublic) return
        // Quiet time and risk are taken once.
        val now = quietNow()
        val risk = highRiskNow()
        if (!changeQuiet(k) {
                when (effect) {
                    is QuietClock.Effect.Clock ->
                        it.take(sender, id, mark, ts, effect.deadline, QuietClock.spot(text), now, risk)
                    QuietClock.Effect.CheckIn -> it.checkIn(sender, ts, now, risk)
                }
            }) return
        val what = if (effect is QuietClock.Effect.Clock) {
            // A deadline of 0 is a stop.
            if (effect.deadline == 0L) "a stop" else "a clock"
        } else "a check-in"
        DebugTools.log("quiet: $what taken${if (sender == k.me) " (this phone's)" else ""}")
        // Queues a pass.
        quietChanged()
    }


    ///////////////////////////////////////////////////////////////////////
    //                          QUIET CHECK-IN                           //
    ///////////////////////////////////////////////////////////////////////

    private fun quietChanged() {
        notifyUi()
        // One pass per 300 ms burst.
        if (quietQueued.compareAndSet(false, true)) {
            main.postDelayed({
                quietQueued.set(false)
                quietPass()
            }, 300L)
        }
    }

    private fun sweepQuiet(k: Keys, pass: Boolean = true) {
        if (k.isPublic || stopped) return
        val empty = synchronized(k.quietBook) { k.quietBook.isEmpty }
        if (empty) return
        val epoch = k.ring.currentOrNull() ?: return
        val book = leavingOf(k)
        val now = quietNow()
        val highRisk = highRiskNow()
        // The watch's delete time is passed to the sweep; pass false lets quietPassNow sweep
        // without queuing another pass.
        val deletes = k.watch.deletes(clock())
        // A clock is kept while its member is in the current epoch or is known to have left.
        if (changeQuiet(k) { it.sweep(now, highRisk, deletes) { m -> m in epoch.members || book.left(m) } } && pass) {
            quietChanged()
        }
    }

    private fun quietReceipt(k: Keys, r: Message) {
        if (k.isPublic || r.sender == deviceId) return
        // Only this phone's own clock is tracked.
        val clock = synchronized(k.quietBook) { k.quietBook.clock(k.me) } ?: return
        val ids = Receipt.ids(r.text)
        // A receipt confirming the clock's id adds its sender as a keeper.
        if (clock.id in ids && changeQuiet(k) { it.addKeeper(k.me, clock.id, r.sender) }) {
            notifyUi()
        }
    }

    fun quietPass() {
        if (stopped) return
        // Runs the pass on the io thread.
        io.execute { quietPassNow() }
    }

    private fun quietPassNow() {
        if (stopped) return
        val ctx = app ?: return
        val out = quietOut
        val now = quietNow()
        // With the app lock on, alerts hide names.
        val hide = AppLock.enabled(ctx)
        val toCome = ArrayList<QuietAlert>()
        val toTake = ArrayList<String>()
        var soonest: Long? = null

        // Keeps the earliest moment at which another pass is needed.
        fun soon(at: Long) {
            val current = soonest
            if (current != null && at >= current) return
            soonest = at
        }

        for (keys in groupsHeld()) {
            // Sweeps without queuing.
            sweepQuiet(keys, false)
            val book = quietOf(keys)
            if (book.isEmpty) continue
            // Due At: a future alert is armed. None: noted and done. Otherwise posted now or when
            // postable.
            for ((clock, due) in book.alerts(now, keys.me)) {
                if (due is QuietClock.Due.At) {
                    soon(due.at)
                    if (out != null) {
                        toCome.add(quietAlert(keys, clock, false, hide, due.at))
                        // Noted as scheduled.
                        changeQuiet(keys) { it.note(clock.member, clock.mark, scheduled = true) }
                    }
                    continue
                }
                if (due == QuietClock.Due.None) {
                    changeQuiet(keys) { it.note(clock.member, clock.mark, true, false) }
                    continue
                }
                if (out != null) {
                    val late = due == QuietClock.Due.Late
                    // postableAt null means no alert.
                    val at = book.postableAt(clock, late, now)
                    if (at == null) {
                        changeQuiet(keys) { it.note(clock.member, clock.mark, true, false) }
                        continue
                    }
                    if (at > now) {
                        soon(at)
                        continue
                    }
                    out.post(quietAlert(keys, clock, late, hide, now))
                    DebugTools.log("quiet: alert now, " + (if (late) "learned late" else "on time") +
                            (if (hide) ", without names" else ""))
                    changeQuiet(keys) {
                        it.didPost(clock, now)
                        it.note(clock.member, clock.mark, true, false)
                        true
                    }
                }
            }
            // Alerts for clocks that are no longer armed are taken back.
            for (clock in book.clocks.values) {
                // Alerts for others' clocks no longer armed are withdrawn.
                if (clock.member != keys.me && !book.armed(clock.member)) {
                    toTake.add(QuietAlerts.id(keys.id, clock.member))
                }
            }
            val mine = book.clock(keys.me)
            if (mine != null && book.armed(keys.me)) {
                if (mine.deadline > now) soon(mine.deadline)
                if (!mine.alerted) {
                    // Reminder for this phone's own clock.
                    val remindAt = QuietClock.remindAt(mine.ts, mine.deadline)
                    if (remindAt != null) {
                        if (remindAt > now) {
                            soon(remindAt)
                            if (out != null) {
                                toCome.add(quietReminder(keys, mine, hide, remindAt))
                            }
                        } else if (now < mine.deadline && out != null) {
                            // Reminder time passed before the deadline: posted now.
                            out.post(quietReminder(keys, mine, hide, now))
                            changeQuiet(keys) { it.note(keys.me, mine.mark, alerted = true) }
                        }
                    }
                }
            } else {
                // Own clock not armed: reminder withdrawn.
                toTake.add(QuietAlerts.remindId(keys.id))
            }
        }
        if (out != null) {
            // Withdrawn first, then the rest armed in time order.
            out.take(toTake)
            out.arm(toCome.sortedBy { it.at })
        }
        DebugTools.log("quiet: pass, " + toCome.size + " to come" + (if (out == null) ", no alerts here" else ""))
        notifyUi()
        main.removeCallbacks(quietTimer)
        val next = soonest
        if (next != null) {
            // Next pass at the soonest time plus half a second, between 1 s and 1 h.
            main.postDelayed(quietTimer, (next - now + 500).coerceIn(1000L, 3600000L))
        }
    }

    /** Handles alerts whose system alarm rang; returns the alerts still to come, or null to arm them again. */
    fun quietAlarmRang(c: Context, due: List<QuietAlert>, out: QuietOut): List<QuietAlert>? {
        if (stopped) return emptyList()
        // Running engine: a normal pass.
        if (router != null) {
            quietPass()
            return emptyList()
        }
        // Engine lock.
        synchronized(this) {
            if (stopped) return emptyList()
            if (router != null) {
                quietPass()
                return emptyList()
            }
            val now = quietNow()
            if (app == null) app = c.applicationContext
            if (db == null) {
                runCatching { db = Db(c.applicationContext).writableDatabase }
                    .onFailure { DebugTools.log("quiet: can't open the store: $it") }
            }
            // No store: keep the future ones.
            val d = db ?: return due.filter { it.at > now }
            // Sealed clocks can't be opened without the key: null tells the caller to arm them
            // again.
            if (getHistoryKey() == null && quietSealed(d)) {
                DebugTools.log("quiet: the alarm rang, the clocks can't be opened right now: armed again")
                return null
            }
            sealPlainClocks()
            val books = quietBooks(d) ?: return due.filter { it.at > now }
            // QuietRang.handle decides what is posted, left and changed.
            val result = QuietRang.handle(due, books, now)
            for (alert in result.post) {
                out.post(alert)
            }
            for (group in result.changed) {
                saveQuiet(group, books.getValue(group).saved)
            }
            DebugTools.log("quiet: the alarm rang, " + result.post.size + " posted, " +
                    result.left.size + " to come, " +
                    (due.size - result.post.size - result.left.size) + " dropped")
            return result.left
        }
    }

    private fun hm(ms: Long): String {
        val ctx = app ?: return ""
        // Empty when there is no context.
        return it.blackout.mesh.clock(ctx, ms) ?: ""
    }

    private fun quietAlert(k: Keys, cl: QuietBook.Clock, late: Boolean, hide: Boolean, at: Long): QuietAlert {
        val who = quietName(k, cl.member)
        val group = groupName(k.code) ?: "your group"
        val title = QuietWords.alertTitle(who, late, hm(cl.deadline))
        val id = QuietAlerts.id(k.id, cl.member)
        // Hidden titles when the app lock is on.
        val shownTitle = if (hide) QuietWords.HIDDEN_TITLE else title
        val body = if (hide) {
            QuietWords.HIDDEN_BODY
        } else {
            // When the member's position was last known.
            val position = quietPosition(k, cl)
            QuietWords.alertBody(who, hm(cl.ts), late, if (position != null) hm(position) else null)
        }
        val banner = QuietWords.banner(who, group)
        return QuietAlert(id, cl.mark, at, shownTitle, body, title, banner, k.code, false, false)
    }

    private fun quietReminder(k: Keys, mine: QuietBook.Clock, hide: Boolean, at: Long): QuietAlert {
        val title = QuietWords.remindTitle(hm(mine.deadline))
        return QuietAlert(
            QuietAlerts.remindId(k.id), mine.mark, at, if (hide) QuietWords.HIDDEN_TITLE else title,
            if (hide) QuietWords.REMIND_HIDDEN else QuietWords.REMIND_BODY, title, QuietWords.REMIND_BODY,
            k.code, true, !hide
        )
    }

    private fun quietName(k: Keys, member: String): String {
        // The current members, for the name-clash check.
        val members = k.members.toSet()
        val (memberName, pub, others) = synchronized(k.known) {
            val memberName = k.known[member]?.name ?: ""
            val pub = k.known[member]?.pub
            val others = k.known.entries
                .filter { it.key != member && it.key in members }
                .map { it.value.name }
            Triple(memberName, pub, others)
        }
        val shown = memberName.ifEmpty { "Someone" }
        val key = Vouch.key(shown)
        // Another member whose name reads the same as this one.
        val clash = others.any { Vouch.key(it.ifEmpty { "Someone" }) == key }
        // Emoji fingerprint of the member's key.
        val emoji = if (pub != null) P256.emoji(pub).map { Fingerprint.EMOJI[it] } else emptyList()
        return QuietWords.who(shown, isChecked(k.code, member), clash, emoji)
    }

    fun quietName(code: String?, member: String): String? {
        val keys = held(code)?.takeUnless { it.isPublic } ?: return null
        return quietName(keys, member.removePrefix("web-"))
    }

    /** When the member's position was last known: from their clock or their latest verified check-in. */
    private fun quietPosition(k: Keys, cl: QuietBook.Clock): Long? {
        // No position in high-risk mode.
        if (highRiskNow()) return null
        val lastSpot = synchronized(messages) {
            messages.lastOrNull {
                !it.public && it.group == k.code && it.verified && it.sender == cl.member &&
                        CheckIn.spot(it.text) != null
            }?.ts
        }
        // The newer of the clock's spot time and the latest check-in.
        return listOfNotNull(if (cl.spot != null) cl.ts else null, lastSpot).maxOrNull()
    }

    fun quietOwn(code: String?, now: Long = quietNow()): Pair<QuietBook.Clock, QuietBook.State>? {
        val keys = held(code)?.takeUnless { it.isPublic } ?: return null
        return synchronized(keys.quietBook) {
            val book = keys.quietBook
            val clock = book.clock(keys.me)
            val state = book.state(keys.me, now)
            // Only an armed own clock with a state.
            if (clock != null && state != null && book.armed(keys.me)) clock to state else null
        }
    }

    /** Names of the members whose phones confirmed this phone's current clock. */
    fun quietKeepers(code: String): List<String> {
        val k = held(code)?.takeUnless { it.isPublic } ?: return emptyList()
        val members = k.members.toSet()
        // Keepers who are current members.
        val ids = synchronized(k.quietBook) { k.quietBook.keptBy(k.me) { it in members } }
        return ids.map { quietName(k, it) }
    }

    /** Sends this phone's quiet clock to the group, its deadline worked out from now; false when the group can't be told. */
    fun sendClock(code: String, deadline: (Long) -> Long, fix: Spot?): Boolean {
        if (!canTell(code)) return false
        val now = quietNow()
        // The deadline is worked out from now.
        val d = deadline(now)
        post(false, name, QuietClock.text(d, now, fix), false, to = code, clock = d, at = now)
        return true
    }

    fun quietState(code: String?, member: String, now: Long = quietNow()): QuietBook.State? {
        val keys = held(code)?.takeUnless { it.isPublic } ?: return null
        val id = memberId(keys, member)
        // This phone's own state is excluded.
        if (id == keys.me) return null
        return synchronized(keys.quietBook) { keys.quietBook.state(id, now) }
    }
}
