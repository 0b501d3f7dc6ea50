package it.blackout.mesh

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object MeshEngine {

    private var app: Context? = null

    @Volatile private var stopped = false

    /** UI callbacks fire here. */
    private val main = Handler(Looper.getMainLooper())

    /** Background work runs here, one task at a time. */
    private val io: ExecutorService = Executors.newSingleThreadExecutor()

    /** Group code -> its keys. */
    private val keyCache = HashMap<String, Keys>()

    private var deviceId: String? = null
    private var name: String? = null

private fun saveRing(k: Keys) {
    try {
        saveMessageKeys(k)
        val ctx = app ?: return
        val arr = JSONArray()
        val timers = k.ring.timers()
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
    } catch (thrown: Throwable) {
        throw `rethrow$`(thrown)
    }
}

private fun saveParts(k: Keys) {
    val ctx = app ?: return
    k.ring.partsToSave()
    Vault.put(ctx, "parts.${k.id}", k.ring.openedParts().joinToString(",").toByteArray())
}

    /** Remembers that this phone founded the group with this code. */
    fun found(c: Context, code: String) {
        Groups.setFounded(c, Groups.founded(c) + code) }
    /** Is this phone still joining this private group? */
    fun joining(code: String?): Boolean {
    if (code == null) return false
    val k = synchronized(keyCache) { keyCache[code] }
    return k != null && !k.isPublic && !k.joined }

    /** Pins of up to five admins' public keys, joined together, for checking an invite. */
    fun invitePins(code: String): String? {
        val k = held(code) ?: return null
        val admins = k.ring.currentOrNull()?.admins ?: emptyList()
        val keys = admins.mapNotNull { a ->
            if (a == k.me) k.pub
            else synchronized(k.known) { k.known[a]?.pub }
        }
        return keys.take(5).joinToString("") { Invite.pin(it) }
    }

    /** Whether this phone was removed from the group. */
        fun removed(code: String?) = held(code)?.removed ?: false

    /** The invite is closed, and this phone is not (fully) in the group. */
    fun inviteClosed(code: String?): Boolean {
        val k = held(code) ?: return false
        return k.closed && (!k.joined || k.rejoining) }

    /** Whether this phone is rejoining the group. */
    fun rejoining(code: String?) = held(code)?.rejoining ?: false

    private fun held(code: String?): Keys? {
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
        k.members.filter { it != k.me }.map { it to (k.known[it]?.name ?: "") }
    }
}

    /** Number of members in the group. */
    fun memberCount(code: String?): Int =
        held(code)?.members?.size ?: 0

    /** When the current key was made; null for public groups or without a key. */
    fun keySince(code: String?): Long? {
        return held(code)
            ?.takeIf { !it.isPublic }?.ring?.currentOrNull()?.since
    }

    /** Can this phone make a new key? Only an admin of a private group it
     *  wasn't removed from, once the current key is a day old and not too
     *  soon after its own last one. */
    fun canMakeKey(code: String?): Boolean {
        val k = held(code) ?: return false
        val epoch = k.ring.currentOrNull() ?: return false
        val now = clock()
        return !stopped && !k.isPublic && !k.removed && k.me in epoch.admins
            && SecurityWords.keyOldEnough(epoch.since, now, 86400000L)
            && !k.ring.tooSoon(k.me, now)
    }

    /** Makes a new key in the background; the result is null when it isn't allowed. */
    fun newKey(code: String?, done: (Boolean?) -> Unit) {
        io.execute {
            val k = held(code)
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
            m != k.me && makeRekey(k, emptyList(), null, removed = m)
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
    val k = held(code) ?: return emptyList()

    /** A known, non-empty name, or "Someone". */
    fun displayName(m: String?): String =
        synchronized(k.known) { k.known[m]?.name }
            ?.takeIf { it.isNotEmpty() } ?: "Someone"
    fun subject(m: String?): String =
        if (m == k.me) "You" else displayName(m)
    fun object_(m: String?): String =
        if (m == k.me) "you" else displayName(m)

    val withReason = k.ring.timers()
    val moving = if (k.isPublic) LeaveBook() else leavingOf(k)
    val cur = k.ring.currentOrNull()
    if (cur != null) {
    val all = k.ring.all()
    moving.sweep({ it in cur.members }, { m ->
        all.firstOrNull { it.removes == m && k.ring.won(it) }?.id
    }, all.map { it.id }.toHashSet(), System.currentTimeMillis())
}
        val isAdmin = !k.removed && k.me in (k.ring.currentOrNull()?.admins ?: emptyList())
    val leaves = moving.records.values.map {
            it.ts to LeaveWords.line(displayName(it.member), !isAdmin)
        }

    // Members per key; a key without members or roster keeps the previous ones.
    val cs = k.ring.lineEpochs()
    val withId = mutableMapOf<String, List<String>>()
    var carried = emptyList<String>()
    cs.forEach { e ->
        carried = e.members.ifEmpty { e.roster }.ifEmpty { carried }
        withId[e.id] = carried
    }
    val pairs = cs.zipWithNext().flatMap { (p, cur) ->
        val now = withId.getValue(cur.id)
        val before = withId.getValue(p.id)
        val joins = ((now - before.toSet()) - k.me).map {
            cur.made to "${displayName(it)} joined"
        }
        val promos = (cur.admins - p.admins.toSet()).map {
cur.made to "${subject(cur.by)} made ${object_(it)} an admin"        }
        val remove = cur.removes?.let { m ->
            // a member who left gets the leave line, otherwise the removal line
cur.made to (moving.removals[cur.id]?.let { r ->        if (r.member == m) LeaveWords.line(displayName(m), false)
            else "${subject(cur.by)} removed ${object_(m)}"
} ?: "${subject(cur.by)} removed ${object_(m)}")
        }
        val timer = withReason[cur.id]?.seconds?.let { s ->
            val was = withReason[p.id]
            // no line without the previous key's timer, when it didn't change, or when it stays off
            if (was == null || was.seconds == s || was.seconds == null && s <= 0) null
            else cur.made to GroupTimer.changeLine(s, withReason[cur.id]?.by?.let { subject(it) })
        }
        joins + promos + listOfNotNull(remove) + listOfNotNull(timer)
    }
        return (leaves + pairs)
    }
}
