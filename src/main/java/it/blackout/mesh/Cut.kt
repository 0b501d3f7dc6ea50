package it.blackout.mesh

object Cut {
    /** At most [max] UTF-16 units, never cut between the halves of a
     *  surrogate pair. */
    fun units(s: String, max: Int): String {
        if (s.length <= max) return s
        val cut = s.take(max.coerceAtLeast(0))
        // A trailing high surrogate would be half a pair. With max 3, "ab😀c" gives "ab".
        return if (cut.isNotEmpty() && cut.last().isHighSurrogate()) cut.dropLast(1) else cut
    }
}
