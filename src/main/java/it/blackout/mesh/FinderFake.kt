package it.blackout.mesh

/**
 * Debug finder mock: a declared list of readings used in place of the real ones.
 */
object FinderFake {
    /** null = no mock; otherwise the readings, null entries standing for "x". */
    @Volatile
    var readings: List<Int?>? = null

    /**
     * Comma-separated integer readings, "x" = missed reading (null). "off" or blank input
     * gives null, as does any unparseable reading.
     */
    fun parse(s: String): List<Int?>? {
        // Exact match only: " off" or "OFF" fall through to parsing and give null as unparseable.
        if (s == "off") return null
        if (s.isBlank()) return null
        val out = mutableListOf<Int?>()
        for (tok in s.split(',')) {
            val tk = tok.trim()
            // Tokens are trimmed, so "1, x, 3" gives [1, null, 3]; one bad or empty token, as in
            // "1,,2", makes the whole result null.
            out += when {
                tk == "x" -> null
                else -> tk.toIntOrNull() ?: return null
            }
        }
        return out
    }
}
