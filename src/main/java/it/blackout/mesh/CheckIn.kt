package it.blackout.mesh

/** The two one-tap messages. The emoji prefix is how a check-in is told apart from free text. Optional tags ride along after the text: what help is
 *  needed, how many are together, the battery level and the location. */
enum class CheckIn(val raw: String) {

    /** "I'm safe" */
    SAFE("✅ I'm safe"),

    /** "I need help" */
    HELP("🆘 I need help");

    /** The exact text sent over the mesh, with the optional tags: what help is needed (only on a help call), how many are together (1..99), the
     *  battery level 0..100 and a valid location. */
    fun text(battery: Int? = null, spot: Spot? = null, needs: Set<Need> = emptySet(), people: Int? = null): String {
        var t = raw
        // Needs go first because needs() reads only up to the first " · ", so any tag placed
        // before them would break parsing. A non-help check-in never carries needs.
        if (this == HELP && needs.isNotEmpty()) t += ": ${Need.text(needs)}"
        // Out-of-range values are dropped silently rather than clamped; parsing enforces the same
        // 1..99 and 0..100 limits.
        if (people != null && people in 1..99) t += " · 👥 $people"
        if (battery != null && battery in 0..100) t += " · 🔋 $battery%"
        if (spot != null && spot.isValid) t += " · 📍 ${spot.text}"
        return t
    }

    companion object {
        /** Recognize one of our check-ins by its emoji prefix. Null for anything else. */
        fun of(text: String): CheckIn? = when {
            // Only the leading emoji is checked, so any text starting with it counts, even if the
            // rest differs from raw.
            text.startsWith("✅") -> SAFE
            text.startsWith("🆘") -> HELP
            else -> null
        }

        /** What a help call asks for: the needs on "🆘 I need help: …", empty for anything else. Only the part before the first " · " tag is read. */
        fun needs(text: String): Set<Need> {
            // A help call with no needs has no ": " after raw, so it yields an empty set here.
            val prefix = "${HELP.raw}: "
            if (!text.startsWith(prefix)) return emptySet()
            return Need.parse(text.substring(prefix.length).substringBefore(" · "))
        }

        /** The group size on a check-in ("✅ I'm safe · 👥 6" -> 6), null for a non-check-in or a missing or invalid tag. */
        fun people(text: String): Int? = if (of(text) != null) peopleIn(text) else null

        /** The size after the last 👥 tag, whether or not the text is a check-in. One or two digits, followed by a space or the end of the text. */
        internal fun peopleIn(text: String): Int? {
            // The last tag wins, so a 👥 earlier in the text does not shadow the real tag.
            val i = text.lastIndexOf("👥 ").takeIf { it >= 0 } ?: return null
            val rest = text.substring(i + "👥 ".length)
            val digits = rest.takeWhile { it in '0'..'9' }
            // "6" and "6 ·" pass; "6a", "123" and an empty number fail. "06" reads as 6.
            if (digits.isEmpty() || digits.length > 2 || (rest.length != digits.length && rest[digits.length] != ' ')) return null
            val n = digits.toInt()
            // "00" parses to 0 and is rejected here.
            return n.takeIf { it in 1..99 }
        }

        /** The phone battery on a check-in, 0..100 ("✅ I'm safe · 🔋 42%" -> 42), read from the last 🔋 tag. Null for a non-check-in, a missing tag,
         *  or a value that is not 1..3 digits followed by "%" or is above 100. */
        fun battery(text: String): Int? {
            if (of(text) == null) return null
            val i = text.lastIndexOf("🔋 ").takeIf { it >= 0 } ?: return null
            val r = text.substring(i + "🔋 ".length)
            val digits = r.takeWhile { it in '0'..'9' }
            // "42%" gives 42; "42" without "%" and "1000%" fail here. "150%" passes this check and
            // is rejected below.
            if (digits.isEmpty() || digits.length > 3 || !r.drop(digits.length).startsWith("%")) return null
            return digits.toInt().takeIf { it <= 100 }
        }

        /** The place on a check-in, taken from the last 📍 tag. Null for a non-check-in or when no location can be read. */
        fun spot(text: String): Spot? = if (of(text) != null) Spot.last(text) else null
    }
}
