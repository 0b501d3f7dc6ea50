/*
 * Every public read goes through saved(), which loads the record once, migrating legacy
 * preferences if needed, and then serves the in-memory copy. Every change builds a modified copy
 * of that snapshot and passes it to write(), which updates the cache and stores the whole record
 * again. The mutating methods are synchronized on the object, so each read-modify-write runs as
 * one step. setUp and switchTo first merge the new group's pins through joining, then make it
 * current.
 */
package it.blackout.mesh

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the current group, the remembered other groups, the founded codes and the
 * group pins as one record in the Vault under the "groups" tag. Older records kept in
 * the "mesh" SharedPreferences are moved into the Vault on first read.
 */
object Groups {
    /**
     * Legacy store; setUp still writes the "name" key here, and migration never removes that key.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("mesh", 0)

    /**
     * Immutable snapshot; every change goes through copy() and write().
     */
    private data class Saved(
        val code: String? = null,
        val name: String? = null,
        val others: List<SavedGroup> = emptyList(),
        val founded: Set<String> = emptySet(),
        val pins: Map<String, String> = emptyMap()
    )

    /**
     * Null until the first readable load; once set, the Vault is not read again in this process.
     */
    private var cache: Saved? = null

    /**
     * A missing name becomes "Group" and a missing code an empty string; others() later hides the
     * empty codes.
     */
    private fun groupsFrom(a: JSONArray) = (0 until a.length()).map {
        a.getJSONObject(it).let { o -> SavedGroup(o.optString("name", "Group"), o.optString("code")) }
    }

    @Synchronized
    private fun saved(c: Context): Saved {
        cache?.let { return it }
        val prefs = prefs(c)
        val b = Vault.get(c, "groups")
        val fromVault = b?.let {
            // A bad JSON record, or one lacking the "others" or "founded" arrays, yields null and
            // falls back to the legacy preferences; "pins" alone is optional.
            runCatching {
                val o = JSONObject(String(it))
                Saved(
                    code = o.optString("code").takeIf { s -> s.isNotEmpty() },
                    name = o.optString("name").takeIf { s -> s.isNotEmpty() },
                    others = groupsFrom(o.getJSONArray("others")),
                    founded = o.getJSONArray("founded").let { a -> (0 until a.length()).map { i -> a.getString(i) }.toSet() },
                    pins = o.optJSONObject("pins")?.let { p -> p.keys().asSequence().associateWith { k -> p.getString(k) } } ?: emptyMap()
                )
            }.getOrNull()
        }
        // Legacy records carry no pins, so they start empty.
        val parsed = fromVault ?: run {
            Saved(
                code = prefs.getString("code", null),
                name = prefs.getString("groupName", null),
                others = runCatching { groupsFrom(JSONArray(prefs.getString("groups", "[]") ?: "[]")) }.getOrDefault(emptyList()),
                founded = prefs.getStringSet("found", emptySet())!!.toSet()
            )
        }
        // The Vault holds a groups record that couldn't be read: hand out the fallback without caching or migrating it.
        if (fromVault == null && c.getSharedPreferences("vault", 0).contains("groups")) return parsed
        // The cache is set before write, so write sees an unchanged code and skips noteCode during
        // migration.
        cache = parsed
        if (prefs.contains("code") || prefs.contains("groups") || prefs.contains("found")) {
            write(c, parsed)
            // Legacy keys are removed only once the Vault returns a record, so a failed put leaves
            // them for the next process start.
            if (Vault.get(c, "groups") != null) prefs.edit().remove("code").remove("groupName").remove("groups").remove("found").apply()
        }
        return parsed
    }

    @Synchronized
    private fun write(c: Context, s: Saved) {
        // For example, with cached code "A" and new code "B" this notes "B"; forgetting the last
        // group notes null.
        if (s.code != cache?.code) DebugTools.noteCode(s.code)
        cache = s
        val record = JSONObject()
            .put("code", s.code ?: "")
            .put("name", s.name ?: "")
            .put("others", JSONArray(s.others.map { JSONObject().put("name", it.name).put("code", it.code) }))
            .put("founded", JSONArray(s.founded.toList()))
            .put("pins", JSONObject(s.pins))
        Vault.put(c, "groups", record.toString().toByteArray())
    }

    fun code(c: Context): String? = saved(c).code

    fun current(c: Context): SavedGroup? {
        // The name falls back to "Group" only when a code exists.
        val s = saved(c); val code = s.code ?: return null
        return SavedGroup(s.name ?: "Group", code)
    }

    /**
     * Excludes the current code and blank entries.
     */
    fun others(c: Context) = saved(c).let { s -> s.others.filter { it.code.isNotEmpty() && it.code != s.code } }
    @Synchronized
    private fun remember(c: Context, g: SavedGroup) {
        val s = saved(c)
        // The newest group goes first, earlier copies of its code are dropped, and the list is
        // capped at 20, so the oldest entry falls off.
        write(c, s.copy(others = (listOf(g) + others(c).filter { it.code != g.code }).take(20)))
    }
    fun all(c: Context) = listOfNotNull(current(c)) + others(c)
    fun find(c: Context, code: String?) = code?.let { k -> all(c).find { it.code == k } }
    @Synchronized
    fun setUp(c: Context, name: String, g: SavedGroup) {
        prefs(c).edit().putString("name", name).apply()
        // Pins are merged before the code changes, while g is not yet current.
        joining(c, g)
        write(c, saved(c).copy(code = g.code, name = g.name))
    }

    // A retired code is renamed wherever it was remembered (the current group and/or a
    // remembered other), leaving every other entry untouched.
    @Synchronized
    fun replaceCode(c: Context, old: String, new: String) = saved(c).let { v ->
        write(c, v.copy(code = if (v.code == old) new else v.code, others = v.others.map { if (it.code == old) it.copy(code = new) else it }))
    }

    /**
     * Does nothing and returns null unless `now` is already known; the current group moves to it
     * only when it was `old`.
     */
    @Synchronized
    fun follow(c: Context, old: String, now: String) = saved(c).let { s ->
        find(c, now)?.let { write(c, s.copy(code = if (s.code == old) it.code else s.code, name = if (s.code == old) it.name else s.name, others = s.others.filter { o -> o.code != old })) }
    }

    @Synchronized
    fun switchTo(c: Context, g: SavedGroup) {
        joining(c, g)
        // The outgoing current group is remembered before it is overwritten.
        current(c)?.let { remember(c, it) }
        write(c, saved(c).copy(code = g.code, name = g.name))
        MeshEngine.switchGroup(g.code)
    }

    // Drops the code from the remembered groups, the founded codes and the pins.
    // Returns the group that is current afterwards, or null.
    @Synchronized
    fun forget(c: Context, code: String): SavedGroup? = saved(c).let { s ->
        val others = s.others.filter { it.code.isNotEmpty() && it.code != code && it.code != s.code }
        // For example, with current "A" and others [B, C], forgetting "A" makes B current and
        // leaves [C]; forgetting "C" keeps A.
        val next = if (s.code == code) others.firstOrNull() else current(c)
        write(
            c,
            s.copy(
                code = next?.code,
                name = next?.name,
                others = others.filterNot { it.code == next?.code },
                founded = s.founded - code,
                pins = s.pins - code
            )
        )
        next
    }

    fun founded(c: Context) = saved(c).founded

    @Synchronized
    fun setFounded(c: Context, codes: Set<String>) = write(c, saved(c).copy(founded = codes))

    fun pins(c: Context, code: String) = saved(c).pins[code] ?: ""

    @Synchronized
    private fun joining(c: Context, g: SavedGroup) {
        val s = saved(c)
        // Merged against every known group's code; the record is written only if the pins actually
        // changed.
        val merged = Invite.joinPins(s.pins, all(c).map { it.code }, g.code, g.pins)
        if (merged != s.pins) write(c, s.copy(pins = merged))
    }

    fun readInvite(link: String): SavedGroup? {
        // Returns null when the link doesn't parse.
        val (name, code) = Invite.parse(link) ?: return null
        return SavedGroup(name = name, code = code, pins = Invite.pins(link))
    }
}
