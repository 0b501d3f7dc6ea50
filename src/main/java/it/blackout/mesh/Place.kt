package it.blackout.mesh

/** A shared place: its kind, an optional note and an optional spot. The note rides
 *  after `kind: `; the spot is appended as `· 📍 <spot>`. */
data class Place(val kind: PlaceKind, val note: String, val spot: Spot?) {
    /** The message text. The note is trimmed and capped at [MAX_NOTE] chars without
     *  leaving half a surrogate pair. */
    val text: String
        get() {
            // Dropping a trailing high surrogate avoids leaving half a pair at the 200-char cut.
            val n = note.trim().let { if (it.length > MAX_NOTE) it.take(MAX_NOTE).let { t -> if (t.last().isHighSurrogate()) t.dropLast(1) else t } else it }
            val head = if (n.isEmpty()) kind.raw else "${kind.raw}: $n"
            // An invalid spot is left out of the text.
            return spot?.takeIf { it.isValid }?.let { "$head · 📍 ${it.text}" } ?: head
        }
    companion object {
        const val MAX_NOTE = 200

        fun freshness(ts: Long, now: Long = System.currentTimeMillis()): Freshness {
            val age = now - ts
            return when {
                // The comparisons are strict, so exactly 24h is still FRESH. A future ts gives a
                // negative age, which is FRESH.
                age > EXPIRED_AFTER_MS -> Freshness.EXPIRED
                age > OLD_AFTER_MS -> Freshness.OLD
                else -> Freshness.FRESH
            }
        }
        const val OLD_AFTER_MS = 24L * 3_600_000
        const val EXPIRED_AFTER_MS = 7 * 24L * 3_600_000

        /** Parse a place message; null if [text] is not one. */
        fun of(text: String): Place? {
            val k = PlaceKind.entries.firstOrNull { text.startsWith(it.raw) } ?: return null
            var body = text.substring(k.raw.length)
            var spot: Spot? = null
            // Rejects texts like "💧 Waterfall" whose label runs straight into more text.
            if (body.isEmpty() || body.startsWith(":") || body.startsWith(" · ")) {
                // The spot comes from the whole text; the note is cut at the last " · 📍 " marker.
                Spot.last(text)?.let { spot = it; body = body.lastIndexOf(" · 📍 ").takeIf { i -> i >= 0 }?.let { i -> body.substring(0, i) } ?: body }
                return Place(k, body.removePrefix(":").trim(' '), spot)
            }
            // Neither `:` nor ` · ` right after the label: not a place message.
            return null
        }
    }
}
