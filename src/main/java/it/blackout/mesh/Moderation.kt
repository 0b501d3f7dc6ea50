/*
 * Keeps the user's per-channel sender blocks and per-message "delete for me" hides in shared
 * preferences, behind volatile in-memory caches that load on first read. Each write replaces the
 * cache first and then persists with apply, so later reads see the change without rereading
 * preferences. visible combines both lists to decide whether a message is shown.
 */
package it.blackout.mesh

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object Moderation {
    /**
     * Null means the value has not yet been loaded from preferences.
     */
    @Volatile private var blockedCache: Map<String, String>? = null
    @Volatile private var hiddenCache: Set<String>? = null

    private fun prefs(c: Context) = c.getSharedPreferences("mesh", Context.MODE_PRIVATE)

    // blocked persists a block key (channel and sender) -> the sender's display name.
    fun blocked(c: Context): Map<String, String> = blockedCache ?: runCatching {
        // Malformed stored JSON falls back to an empty map, and that empty map is then cached.
        val obj = JSONObject(prefs(c).getString("blocked", "{}")!!)
        obj.keys().asSequence().associateWith { obj.getString(it) }
    }.getOrDefault(emptyMap()).also { blockedCache = it }

    /** @return false when the message has no channel or blocking was refused. */
    fun block(c: Context, m: Message): Boolean {
        val chan = channelOf(m) ?: return false
        // Nothing is stored unless a channel resolves and Blocks.canBlock allows the block.
        if (!Blocks.canBlock(m, MeshEngine.deviceId)) return false
        saveBlocked(c, blocked(c) + (Blocks.key(chan, m.sender) to m.name))
        return true
    }

    fun unblock(c: Context, key: String) = saveBlocked(c, blocked(c) - key)

    private fun channelOf(m: Message): String? =
        if (m.public) "everyone" else MeshEngine.groupId(m.group)

    private fun saveBlocked(c: Context, m: Map<String, String>) {
        blockedCache = m
        prefs(c).edit().putString("blocked", JSONObject(m).toString()).apply()
    }

    /** Drop every block for one group. */
    fun forgetGroup(c: Context, groupId: String) {
        val b = blocked(c)
        // Relies on every block key for a group starting with the group id followed by "|".
        val kept = b.filterKeys { !it.startsWith("$groupId|") }
        if (kept.size != b.size) saveBlocked(c, kept)
    }

    // --- delete-for-me ---

    fun hidden(c: Context): Set<String> = hiddenCache ?: prefs(c).getStringSet("hidden", emptySet())!!.toSet()
        .also { hiddenCache = it }

    fun hide(c: Context, messageId: String) {
        // Caps the set at 2000 ids, so 2001 entries lose the first one listed; which ids go
        // follows the set's iteration order.
        val h = (hidden(c) + messageId).toList().takeLast(2000).toSet()
        hiddenCache = h
        prefs(c).edit().putStringSet("hidden", h).apply()
    }

    /** Drop hidden-for-me marks for the given message ids. */
    fun forgetMessages(c: Context, ids: Collection<String>) {
        val h = hidden(c)
        val kept = h - ids.toSet()
        // Skips the write when none of the ids were hidden.
        if (kept.size != h.size) {
            hiddenCache = kept
            prefs(c).edit().putStringSet("hidden", kept).apply()
        }
    }

    fun visible(c: Context, m: Message): Boolean {
        if (m.id in hidden(c)) return false
        val b = blocked(c)
        // Skip the block lookup entirely when nothing is blocked.
        return b.isEmpty() || !Blocks.hides(b.keys, channelOf(m), m.sender)
    }
}
