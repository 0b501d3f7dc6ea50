package it.blackout.mesh

/**
 * Structured needs instead of free text: a small fixed vocabulary of tags.
 */
enum class Need(val word: String, val label: String) {
    INJURED("injured", "Injured"),
    TRAPPED("trapped", "Trapped"),
    WATER("water", "Need water"),
    FOOD("food", "Need food"),
    MEDICINE("medicine", "Need medicine"),
    SHELTER("shelter", "Need shelter");

    companion object {
        /**
         * Output follows declaration order, not set order, so equal sets give equal text. An empty
         * set gives an empty string, and parse turns that back into an empty set.
         */
        fun text(needs: Set<Need>): String =
            entries.filter { it in needs }.joinToString(", ") { it.word }

        /** Tolerant of case, spaces and unknown words. */
        fun parse(list: String): Set<Need> =
            list.split(",").mapNotNull { word ->
                entries.find { it.word.equals(word.trim(), ignoreCase = true) }
            }.toSet()
    }
}
