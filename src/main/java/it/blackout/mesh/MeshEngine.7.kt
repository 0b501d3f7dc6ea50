package it.blackout.mesh

import android.content.Context
import android.content.SharedPreferences

object MeshEngine {

    @Volatile private var active: Keys? = null
    @Volatile private var allKeys = false
    private var app: Context? = null
    private var ble: BleLink? = null
    @Volatile private var helpLookedAt = false
    @Volatile private var leaving: String? = null
    @Volatile private var nostr: NostrLink? = null
    private var publicKeys: Keys? = null
    @Volatile private var stopped = false
    @Volatile private var wifi: WifiLink? = null
    private val keyCache = HashMap<String, Keys>()
    @Volatile private var others: List<Keys> = emptyList()
    @Volatile private var activeCode: String = ""
    private val messages = ArrayList<Message>()
    @Volatile private var nearbyNodes: () -> Set<String> = { emptySet() }
    private var deviceId: String? = null

    // One door of a group: the crypto derived from its code, and the group id.
    private class Door(val code: String) {
        val crypto = GroupCrypto(code)
        val receipts: GroupCrypto = crypto.receipts()
        val intros: GroupCrypto = crypto.intros()
        val rekeys: GroupCrypto = crypto.rekeys()
        val id: String = crypto.groupId()
    }

    // The id of the cached keys for this code; a null code means the public channel.
    private fun tagOf(code: String?): String? =
        synchronized(keyCache) { keyCache[code ?: "blackout-public"] }?.id

    private fun checkedSet(): Set<String> = app?.getSharedPreferences("mesh", 0)
        ?.getStringSet("checked", emptySet()) ?: emptySet()

    fun isChecked(code: String?, id: String): Boolean {
        val tag = tagOf(code) ?: return false
        // Entries start with "tag|id|", and the closing bar keeps an id from matching a longer id
        // that begins with it.
        return checkedSet().any { it.startsWith("$tag|$id|") }
    }

    private fun inPersonSet(): Set<String> = app?.getSharedPreferences("mesh", 0)
        ?.getStringSet("checkedInPerson", emptySet()) ?: emptySet()

    // How this member was checked; null when the group's keys are unknown.
    fun checkedHow(code: String?, id: String): CheckedHow? {
        val tag = tagOf(code) ?: return null
        return Checked.how(checkedSet(), inPersonSet(), tag, id)
    }

    fun markChecked(code: String?, id: String, name: String, how: CheckedHow = CheckedHow.EMOJI) {
        if (stopped) return
        val a = app ?: return
        val tag = tagOf(code) ?: return
        val set = Checked.marked(checkedSet(), tag, id, name)
        val inP = Checked.inPerson(inPersonSet(), set, tag, id, how)
        a.getSharedPreferences("mesh", 0).edit().putStringSet("checked", set)
            .putStringSet("checkedInPerson", inP).apply()
        notifyUi()
    }

    fun unmarkChecked(code: String?, id: String) {
        if (stopped) return
        val a = app ?: return
        val tag = tagOf(code) ?: return
        a.getSharedPreferences("mesh", 0).edit().putStringSet("checked", Checked.unmarked(checkedSet(), tag, id))
            .putStringSet("checkedInPerson", Checked.unmarked(inPersonSet(), tag, id)).apply()
        notifyUi()
    }

    // Whether a checked member now shows up with a new key; never for ourselves.
    fun newKeyFor(code: String?, id: String, name: String): Boolean {
        if (id == deviceId) return false
        val tag = tagOf(code) ?: return false
        val set = checkedSet()
        return set.isNotEmpty() && Checked.newKey(set, tag, id, name)
    }

    // The group's id for this code, also found through a door the group used before.
    // null for a null or unknown code.
    fun groupId(code: String?): String? {
        if (code == null) return null
        return synchronized(keyCache) {
            // Falls back to a cached group that listed this code among its old doors.
            keyCache[code] ?: keyCache.values.firstOrNull { k -> k.oldDoors.any { it.code == code } }
        }?.id
    }

    // The door a group has moved to when the given code is one of its old doors, else null.
    fun movedCode(code: String): String? {
        val a = app ?: return null
        // A cached group that used this code before: its current door.
        val followed = synchronized(keyCache) {
            keyCache.values.firstOrNull { k -> k.oldDoors.any { it.code == code } }
        }
        if (followed != null) return followed.door.code
        // Otherwise look up the origin of this door and the door stored for that origin.
        val identity = Door(code).id
        // When no origin is stored, the door is its own origin.
        val origin = Vault.get(a, "origin.$identity")?.let { String(it) } ?: identity
        val here = Vault.get(a, "door.$origin")?.let { String(it) } ?: return null
        // If the stored door is the given code, the group has not moved.
        return here.takeIf { it != code }
    }

    // Our own public key for a group.
    fun myPublicKey(code: String?): ByteArray? = synchronized(keyCache) {
        keyCache[code ?: "blackout-public"]
    }?.pub

    // A member's known public key for a group; a "web-" prefix on the id is ignored.
    fun publicKeyOf(code: String?, id: String): ByteArray? {
        val k = synchronized(keyCache) { keyCache[code ?: "blackout-public"] } ?: return null
        val nid = id.removePrefix("web-")
        return synchronized(k.known) { k.known[nid] }?.pub
    }

    private fun savedGroupsChanged(code: String) {
        if (stopped) return
        val a = app ?: return
        // This snapshot is taken before any keys() call, so grew compares against the cache as it
        // was on entry.
        val seen = synchronized(keyCache) { keyCache.keys.toSet() }
        // When the saved code is an old door, follow the move and start over with the live one.
        val keys = keys(code)
        // Recursion ends once keys() returns the same code it was given.
        if (keys.code != code) {
            Groups.follow(a, code, keys.code)
            savedGroupsChanged(keys.code)
            return
        }
        // Old doors among the saved groups are followed as well. Repeats are dropped, and so is
        // the active group when another saved code leads to it.
        val others = Groups.others(a).map { it.code }.filter { it != code }.distinct()
            .map { saved -> keys(saved).also { if (it.code != saved) Groups.follow(a, saved, it.code) } }
            .distinct().filter { it !== keys }
        val grew = (listOf(code) + others.map { it.code }).any { it !in seen }
        // These three are set together under the messages lock so that readers holding it never
        // see a mix of old and new groups.
        synchronized(messages) {
            activeCode = code
            active = keys
            this.others = others
        }
        // History is loaded again only when a group is new to the key cache.
        if (grew) {
            val history = scan()
            synchronized(messages) { apply(history) }
        }
        allKeys = true
        (listOf(keys) + others + listOfNotNull(publicKeys)).forEach { introIfDue(it) }
        (listOf(keys) + others).forEach { k -> rekeyIfDue(k); finishLeaves(k) }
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
        // This flag is set before the context check, so the look happens at most once per run even
        // when it sends nothing.
        helpLookedAt = true
        val a = app ?: return
        if (!FinderPrefs.writes(a)) return
        val prefs: SharedPreferences = a.getSharedPreferences("mesh", 0)
        val now = System.currentTimeMillis()
        for (keys in groups) {
            // Public, removed, unjoined and currently-leaving groups never get a help resend.
            if (keys.isPublic || keys.removed || !keys.joined || keys.code == leaving) continue
            val (last, clockTs) = synchronized(messages) {
                val mine = messages.filter { !it.public && it.group == keys.code && it.sender == deviceId }
                val lastCheckIn = mine.filter { CheckIn.of(it.text) != null }.maxByOrNull { it.ts }
                val clock = mine.filter { it.notice is Notice.Clock }.maxOfOrNull { it.ts }
                lastCheckIn to clock
            }
            if (last == null) continue
            val ownClock = synchronized(keys.quietBook) { keys.quietBook.clock(keys.me)?.ts }
            // This is the newer of the clock seen in messages and our own quiet-book clock, or
            // null when neither exists.
            val latest = listOfNotNull(clockTs, ownClock).maxOrNull()
            if (FinderResend.due(CheckIn.of(last.text), last.ts, now,
                    prefs.getLong("finderResend.${keys.id}", 0L), FinderResend.clockAfter(latest, last.ts))) {
                // The send time is stored per group id so the next due check measures from this
                // resend.
                prefs.edit().putLong("finderResend.${keys.id}", now).apply()
                val spot: Spot? = if (prefs.getBoolean("shareLocation", false)) {
                    // A failing location lookup sends the check-in without a spot.
                    runCatching { Locator.lastKnown(a) }.getOrNull()
                } else {
                    null
                }
                DebugTools.log("finder: help check-in sent again after a restart")
                post(false, name, FinderResend.text(last.text, batteryPercent(a), spot), false, null, keys.code)
            }
        }
    }

    fun finderReach(node: String): FinderReach {
        val bt = ble?.nodes() ?: emptySet()
        if (node in bt) return FinderReach.BLUETOOTH
        // Bluetooth reach wins. Otherwise the node must be nearby or seen over Wi-Fi to count as
        // OTHER.
        if (node !in nearbyNodes()) {
            val viaWifi = wifi?.links?.nodes() ?: emptySet()
            if (node !in viaWifi) return FinderReach.NONE
        }
        return FinderReach.OTHER
    }

    fun groupName(code: String?): String? {
        val a = app ?: return null
        if (code == null) return null
        // The current group is checked first, so its name wins over a saved group with the same
        // code.
        Groups.current(a)?.takeIf { it.code == code }?.name?.let { return it }
        return Groups.others(a).firstOrNull { it.code == code }?.name
    }
}
