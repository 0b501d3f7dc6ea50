package it.blackout.mesh

/**
 * What a message reduces to when somebody replies to it.
 */
object Quote {
    const val MAX_CHARS = 120

    /** Shown for a quoted message that is hidden on this phone. */
    const val HIDDEN = "A message hidden on this phone"

    /** Shown for a quoted message this phone doesn't have. */
    const val MISSING = "A message this phone doesn't have"

    /**
     * What counts as blank at the ends of a line: the tab and space separators.
     */
    private fun isBlank(c: Char) =
        c.code == 0x9 /* the tab */ ||
            Character.getType(c) == Character.SPACE_SEPARATOR.toInt()

    fun line(m: Message): String {
        // For a photo, the quote comes from Photo.caption of the text instead of the raw text.
        val body = m.photo?.let { Photo.caption(m.text) } ?: m.text
        val lines = buildList {
            var start = 0
            // Each line-ending character splits on its own, so "\r\n" leaves an empty line that
            // the first-non-empty search below skips.
            for (i in body.indices) if (body[i].isNewline()) {
                add(body.substring(start, i))
                start = i + 1
            }
            add(body.substring(start))
        }.map { it.trim { c -> isBlank(c) } }
        val first = lines.firstOrNull { it.isNotEmpty() } ?: ""
        // A photo with no text still quotes as "Photo"; anything else blank quotes as empty.
        if (first.isEmpty()) return if (m.photo != null) "Photo" else ""

        // Cut on character boundaries, so no code point or grapheme is split.
        val bi = java.text.BreakIterator.getCharacterInstance().apply { setText(first) }
        var cut = 0
        repeat(MAX_CHARS) {
            cut = bi.next()
            if (cut == java.text.BreakIterator.DONE) return first
        }
        // Exactly MAX_CHARS characters come back whole; only a longer line is cut, so 121
        // characters give 120 plus "…".
        if (bi.next() == java.text.BreakIterator.DONE) return first
        return first.substring(0, cut) + "…"
    }

    fun name(m: Message, me: String) = when {
        // The sender check comes first, so this phone's own messages show "You" whatever name they
        // carry.
        m.sender == me -> "You"
        m.name.isEmpty() -> "Someone"
        else -> m.name
    }

    /**
     * Every character that ends a line.
     */
    private fun Char.isNewline() =
        this == '\n' || this == '\r' || code == 0xB || code == 0xC || code == 0x85 || code == 0x2028 || code == 0x2029
}
