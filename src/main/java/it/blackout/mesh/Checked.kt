package it.blackout.mesh

/** Marks on messages. Each entry is "group|messageId|nameKey"; one entry per person and group. */
object Checked {
    /**
     * Ids are matched through "group|id|" with the trailing bar, so id "1" never matches entry
     * "12".
     */
    fun entry(group: String, id: String, name: String): String = "$group|$id|${Vouch.key(name)}"

    /** The name key inside an entry of [group], normalised through [Vouch.key]. */
    private fun nameOf(entry: String, group: String): String = Vouch.key(entry.removePrefix("$group|").substringAfter('|'))

    /** True when the same name already has a mark on a different message of this group. */
    fun newKey(checked: Collection<String>, group: String, id: String, name: String): Boolean {
        val key = Vouch.key(name)
        // Marks on this same message are ignored, so re-marking the message you already marked is
        // not reported as new.
        return checked.any { it.startsWith("$group|") && !it.startsWith("$group|$id|") && nameOf(it, group) == key }
    }

    /** The new marks: every entry of this group for the same message or by the same name goes away, and the new entry is added. */
    fun marked(checked: Collection<String>, group: String, id: String, name: String): Set<String> {
        val key = Vouch.key(name)
        // This keeps the rule of at most one mark per message and one per name within a group.
        return checked.filterNot { it.startsWith("$group|") && (it.startsWith("$group|$id|") || nameOf(it, group) == key) }.toSet() + entry(group, id, name)
    }

    /** The in-person set after a mark on this message: entries still in [checked] and not for this message are kept; with [CheckedHow.IN_PERSON] the
     *  marks of this message are added. */
    fun inPerson(inPerson: Collection<String>, checked: Collection<String>, group: String, id: String, how: CheckedHow): Set<String> {
        // In-person entries whose mark has left [checked] are dropped here, so the set never
        // outlives its marks.
        val carried = inPerson.filter { it in checked && !it.startsWith("$group|$id|") }.toSet()
        return if (how == CheckedHow.IN_PERSON) carried.toMutableSet<String>().also { kept ->
            checked.filterTo(kept) { it.startsWith("$group|$id|") }
        } else carried
    }

    /** Removes every mark on this message. */
    fun unmarked(checked: Collection<String>, group: String, id: String): Set<String> = checked.filterNot { it.startsWith("$group|$id|") }.toSet()

    /** How this message was marked: null without a mark, in person when the in-person set has an entry for it, otherwise a plain emoji. */
    fun how(checked: Collection<String>, inPerson: Collection<String>, group: String, id: String): CheckedHow? = when {
        // The marks are checked first, so a leftover in-person entry without a mark still gives
        // null.
        checked.none { it.startsWith("$group|$id|") } -> null
        inPerson.any { it.startsWith("$group|$id|") } -> CheckedHow.IN_PERSON
        else -> CheckedHow.EMOJI
    }
}
