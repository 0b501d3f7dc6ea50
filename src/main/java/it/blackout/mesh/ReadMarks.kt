package it.blackout.mesh

import android.content.Context

/**
 * Read positions, device-local.
 *
 * For each group the newest timestamp the reader has seen is kept; anything newer counts as unread.
 */
object ReadMarks {

    private fun prefs(c: Context) = c.getSharedPreferences("read", Context.MODE_PRIVATE)

    // Only the hash of the code is stored, not the code itself.
    private fun key(code: String) = code.hashCode().toString()

    fun lastRead(c: Context, code: String) = prefs(c).getLong(key(code), 0L)

    fun markRead(c: Context, code: String, ts: Long) {
        if (ts <= lastRead(c, code)) return
        prefs(c).edit().putLong(key(code), ts).apply()
    }

    /**
     * How many non-public messages in this group, from someone other than this device, are newer than
     * the read position.
     */
    fun unread(c: Context, all: List<Message>, code: String): Int {
        val seen = lastRead(c, code)
        return all.count { !it.public && it.group == code && it.ts > seen && it.sender != MeshEngine.deviceId }
    }

    /** Carry the position across a rename of the group code. */
    fun rename(c: Context, old: String, new: String) {
        val ts = lastRead(c, old)
        prefs(c).edit().putLong(key(new), ts).remove(key(old)).apply()
    }

    /** Drop the position for this group. */
    fun forget(c: Context, code: String) {
        prefs(c).edit().remove(key(code)).apply()
    }
}
