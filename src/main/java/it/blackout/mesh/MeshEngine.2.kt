package it.blackout.mesh

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.util.concurrent.Executors

object MeshEngine {

    private var app: Context? = null
    private var db: SQLiteDatabase? = null
    private val main = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    private val rnd = SecureRandom()
    private val keyCache = HashMap<String, Keys>()

    /** A group door: the crypto for one group code. */
    private class Door(val code: String) {
        val crypto = GroupCrypto(code)
        val receipts = crypto.receipts()
        val intros = crypto.intros()
        val rekeys = crypto.rekeys()
        val id = crypto.groupId()
    }

    private val linkId: String
    private var name: String? = null

    /** Relay scopes: each private group's mailboxes, plus a global scope for kind 38262. */
    internal fun relayScopes(): List<NostrLink.Scope> {
        val all = (active.let { k -> listOfNotNull(k) } + others).filter { !it.isPublic() }
        return all.map {
            NostrLink.Scope(
                it.id,
                (it.ring.all().map { m -> m.group.mailbox } +
                        (it.oldDoors + it.door).map { d -> d.crypto.mailbox }).distinct(),
            )
        } + NostrLink.Scope("", listOf(38262))
    }

    @Volatile private var active: Keys? = null

    @Volatile private var activeCode = ""

    /** The Wi-Fi link; null while the option is off. */
    @Volatile private var wifi: WifiLink? = null

    @Volatile private var router: MeshRouter? = null

    @Volatile private var others: List<Keys> = emptyList()

    @Volatile private var stopped = false

    @Synchronized
    fun setWifi(on: Boolean) {
        if (stopped) return
        val ctx = app ?: return
        ctx.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit().putBoolean("wifiNetwork", on).apply()
        if (on && wifi == null) {
            val w = WifiLink(ctx, linkId, { router }, ::notifyUi)
                .also { main.post { it.start(); notifyUi() } }
            wifi = w
        }
        if (!on) {
            wifi?.let { main.post { it.stop() } }; wifi = null; notifyUi()
        }
    }

    fun switchGroup(code: String) {
        if (stopped) return
        flushAcks()
        activeCode = code
        io.execute { savedGroupsChanged(code) }
    }

    fun rename(newName: String) {
        if (stopped) return
        name = newName.trim().take(40).ifEmpty { name }
        notifyUi()
    }

    /** All key material for one group, loaded once and cached. */
    private fun keys(code: String, follow: Boolean = true): Keys {
        synchronized(keyCache) { keyCache[code] }?.let { return it }
        val k = Keys(code, app!!)
        if (follow) movedTo(k)?.let { return keys(it, follow = false) }
        loadKnown(k); loadRing(k); loadQuiet(k)
        synchronized(keyCache) { keyCache[code] = k }
        return k
    }

    /** The current door, if the remembered one differs from the URL's. */
    private fun movedTo(k: Keys): String? {
        val app = this.app ?: return null
        val remembered = Vault.get(app, "door.${k.id}")?.toString(Charsets.UTF_8) ?: return null
        return remembered.takeIf { it != k.code && Groups.find(app, it) != null }
    }

    /** Loads the group's known peers from the database. */
    private fun loadKnown(k: Keys) {
        db?.rawQuery(
            "",
            arrayOf(k.id),
        )?.use { c ->
            while (c.moveToNext()) {
                val pub = c.getBlob(1)
                val tag = if (c.isNull(2)) null else c.getBlob(2)
                val nostrKey = if (c.isNull(4)) null else c.getBlob(4)
                val key = P256.decompress(pub) ?: continue
                synchronized(k.known) { k.known[c.getString(0)] = Known(pub, key, tag, "", c.getLong(3), nostrKey) }
            }
        }
    }

    private fun loadRing(k: Keys) {
        val app = this.app ?: return
        if (k.isPublic()) return
        Vault.get(app, "epochs.${k.id}")?.let {
            runCatching {
                val list = org.json.JSONArray(it.toString(Charsets.UTF_8))
                for (i in 0 until list.length()) {
                    val o = list.getJSONObject(i)
                    k.ring.add(Keyring.Epoch(
                        o.getLong(""), o.getLong("made"),
                        o.getString("").chunked(2).map { h -> h.toInt(16).toByte() }.toByteArray(), o.getStrings(""),
                        o.getStrings(""), o.sOrNull(""), o.sOrNull(""),
                        o.sOrNull(""), o.sOrNull(""), o.optInt("", Int.MAX_VALUE),
                        effectiveAt = o.optLong("", o.getLong("made")), maxOpen = o.iOrNull(""),
                        frozen = o.optBoolean("", false), openOffset = o.iOrNull(""),
                        openBy = o.sOrNull(""), auditBanned = o.optBoolean("", false),
                    ))
                }
            }
        }
        // Message keys saved per epoch.
        Vault.get(app, "mkeys.${k.id}")?.let {
            runCatching {
                val stream = it.inputStream()
                val data = java.io.DataInputStream(stream)
                val keys = HashMap<String, MessageKeys>()
                while (data.available() > 0) {
                    val id = data.readUTF(); val len = data.readInt()
                    val bytes = ByteArray(len); data.readFully(bytes)
                    MessageKeys.decode(bytes)?.let { keys[id] = it }
                }
                k.ring.all().forEach { e -> (keys[e.id] ?: keys[e.hash])?.let { e.messageKeys = it } }
            }
        }
        // Restore the saved parts of a joined group's ring.
        if (k.joined) Vault.get(app, "parts.${k.id}")?.let {
            k.ring.restoreParts(it.toString(Charsets.UTF_8).split(',').filter { p -> p.isNotEmpty() })
        }
        // Old addresses: epochs whose code changed are doors we still listen at.
        k.oldDoors = k.ring.all().mapNotNull { e -> e.via }.distinct()
            .filter { it != k.code }.map { Door(it) }
        // Remember the current code as this group's door once the last move led here.
        k.ring.lastMove().let { move ->
            if (move?.code == k.code && Vault.get(app, "door.${k.id}") == null)
                Vault.put(app, "door.${k.id}", k.code.toByteArray())
        }
        val prefs = app.getSharedPreferences("mesh", Context.MODE_PRIVATE)
        prefs.getString("removedAt.${k.id}", null)?.split(*charArrayOf())?.let {
            k.removedAt = it[0].toLong() to it[1].toInt()
            k.removedBy = it.getOrNull(2)
        }
        k.rejoiningSince = prefs.getLong("rejoining.${k.id}", 0)
        if (prefs.getBoolean("closed.${k.id}", false)) { k.closed = true; k.ring.closed = true }
        // A group founded on this device gets its first epoch here.
        if (!k.joined && k.code in Groups.founded(app)) {
            k.ring.add(Keyring.Epoch.fresh(1, System.currentTimeMillis(),
                ByteArray(32).also(rnd::nextBytes), listOf(k.me), listOf(k.me),
                maxOpen = 0, founder = true))
            saveRing(k)
            Groups.setFounded(app, Groups.founded(app) - k.code)
            DebugTools.log("epoch 1 made for a group founded here")
        }
        // Disappearing messages: restore the saved watch, then check the timer.
        prefs.getString("timer.${k.id}", null)?.let { Disappear.Watch.parse(it) }
            ?.let { w -> synchronized(k.watchLock) { k.watch = w } }
        observeTimer(k, clock())
        // Restore the saved leave book.
        prefs.getString("leaving.${k.id}", null)?.split(*charArrayOf())?.let { lines ->
            LeaveBook.parse(lines)?.let { book -> synchronized(k.leaveBook) {
                k.leaveBook.records.putAll(book.records); k.leaveBook.removals.putAll(book.removals) } }
        }
    }

    private fun org.json.JSONObject.getStrings(key: String) =
        getJSONArray(key).let { a -> List(a.length()) { a.getString(it) } }
    private fun org.json.JSONObject.sOrNull(key: String) = optString(key).takeIf { it.isNotEmpty() }
    private fun org.json.JSONObject.iOrNull(key: String) = if (has(key)) getInt(key) else null

    /** A copy of the group's leave book. */
    private fun leavingOf(k: Keys): LeaveBook = synchronized(k.leaveBook) { k.leaveBook.copy() }

    private fun changeLeaving(k: Keys, change: (LeaveBook) -> Boolean): Boolean {
        val shares = synchronized(k.leaveBook) { if (change(k.leaveBook)) k.leaveBook.saved else null }
            ?: return false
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
        synchronized(k) {
            val bytes = ByteArrayOutputStream()
            val data = java.io.DataOutputStream(bytes)
            for (e in k.ring.all()) e.messageKeys?.encode()?.let {
                data.writeUTF(e.id); data.writeInt(it.size); data.write(it)
            }
            Vault.put(app, "mkeys.${k.id}", bytes.toByteArray())
        }
    }

}
