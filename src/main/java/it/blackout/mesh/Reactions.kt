package it.blackout.mesh

/**
 * Reactions to messages, folded into one value per (reaction to, reactor).
 *
 * The newest reaction from a person wins, with a tie broken by the id, so the result does not depend on the
 * order in which reactions arrive. Entries are keyed by their name, so one delivered twice is one entry.
 *
 * `hidden` is asked per entry, at read time, so a hidden reactor's reactions are left out of what is shown
 * without being removed from what was folded in.
 */
class Reactions {

    class Entry(
        val group: String,
        val target: String,
        sender: String,
        val text: String,
        val ts: Long,
        val id: String,
    ) {
        // Senders are kept without their web- prefix.
        val sender = sender.removePrefix("web-")

        internal fun beats(o: Entry) = ts > o.ts || (ts == o.ts && id > o.id)

        override fun equals(other: Any?) = other is Entry && other.group == group && other.target == target && other.sender == sender &&
            other.text == text && other.ts == ts && other.id == id

        override fun hashCode() = listOf(group, target, sender, text, ts, id).hashCode()
    }

    // id -> entry, so a redelivered message is ignored rather than counted again.
    private val entries = HashMap<String, Entry>()
    private val targets = HashMap<String, HashSet<String>>() // target key -> reaction ids

    private fun targetKey(group: String, target: String) = "$group|$target"

    fun add(name: String, e: Entry) {
        if (name in entries) return
        // Only reactions from the listed palette are kept.
        if (!ReactionList.accepts(e.text.toByteArray())) return
        entries[name] = e
        targets.getOrPut(targetKey(e.group, e.target)) { HashSet() }.add(name)
    }

    /** Drop the reactions held under these names. */
    fun forget(names: Iterable<String>) {
        for (name in names) {
            val e = entries.remove(name) ?: continue
            targets[targetKey(e.group, e.target)]?.let { it.remove(name); if (it.isEmpty()) targets.remove(targetKey(e.group, e.target)) }
        }
    }

    /** How many reactions are held. */
    val count get() = entries.size

    /** reactor -> the reaction that survives, over what has been seen and is not hidden. */
    fun current(group: String, target: String, hidden: (String) -> Boolean = { false }): Map<String, Entry> {
        val out = HashMap<String, Entry>()
        for (name in targets[targetKey(group, target)].orEmpty()) {
            val e = entries[name] ?: continue
            // A hidden person's reaction is hidden with them — and folded out, so it cannot win the slot.
            if (hidden(e.sender)) continue
            val cur = out[e.sender]
            if (cur == null || e.beats(cur)) out[e.sender] = e
        }
        return out
    }

    /** This device's current reaction to a message, if any. */
    fun mine(group: String, target: String, me: String): Entry? = current(group, target)[me]

    /** One chip per listed reaction in use, in palette order, with its count and whether [me] chose it. */
    fun chips(group: String, target: String, me: String, hidden: (String) -> Boolean = { false }): List<Chip> {
        val counts = IntArray(ReactionList.listed.size)
        val mine = BooleanArray(ReactionList.listed.size)
        for (e in current(group, target, hidden).values) {
            // Texts without a place in the palette are skipped.
            val i = ReactionList.place(e.text.toByteArray()) ?: continue
            counts[i]++
            if (e.sender == me) mine[i] = true
        }
        return counts.indices.filter { counts[it] > 0 }
            .map { Chip(ReactionList.listed[it], counts[it], mine[it]) }
    }

    override fun equals(other: Any?) = other is Reactions && other.entries == entries

    override fun hashCode() = entries.hashCode()

    data class Chip(val text: String, val count: Int, val mine: Boolean)
}
