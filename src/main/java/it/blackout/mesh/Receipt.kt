package it.blackout.mesh

/**
 * The content of a read receipt: message ids separated by spaces, each optionally followed by a note token.
 * The text is built by [text] and taken apart by [ids] and [entries], so the format lives in one place.
 */
object Receipt {

    /** The most ids one receipt carries. */
    const val MAX_IDS = 200

    /** A receipt's text: the ids, space-separated. */
    fun text(ids: List<String>): String = ids.joinToString(" ")

    /** Whether the text is one message id: 16 lowercase hex digits. */
    private fun isId(t: String): Boolean = t.length == 16 && t.all { it in '0'..'9' || it in 'a'..'f' }

    /** The message ids a receipt's text acknowledges, in order, capped at [MAX_IDS]. Tokens that are not
     *  ids are skipped. */
    fun ids(text: String): List<String> =
        text.splitToSequence(' ').filter(::isId).take(MAX_IDS).toList()

    /** Split an ordered id list into batches of at most [MAX_IDS]. */
    fun batches(ids: List<String>): List<List<String>> = ids.chunked(MAX_IDS)

    /** An acknowledged id and the note that followed it, if any. */
    data class Entry(val id: String, val note: Journey.Note? = null)

    /**
     * The entries a receipt's text names, up to [MAX_IDS]. A token directly after an id is parsed as that
     * id's note; other tokens that are not ids are skipped.
     */
    fun entries(text: String): List<Entry> {
        val out = ArrayList<Entry>()
        var afterId = false
        for (tok in text.splitToSequence(' ')) {
            when {
                tok.isEmpty() -> Unit
                isId(tok) -> {
                    if (out.size == MAX_IDS) return out
                    out.add(Entry(tok))
                    afterId = true
                }
                else -> {
                    if (afterId) {
                        val note = Journey.Note.parse(tok)
                        if (note != null) out[out.lastIndex] = out[out.lastIndex].copy(note = note)
                    }
                    afterId = false
                }
            }
        }
        return out
    }

    /** The text for these entries, each id followed by its note's token; in high risk mode notes are left out. */
    fun text(entries: List<Entry>, highRisk: Boolean): String = entries.joinToString(" ") { e ->
        val token = if (highRisk) null else e.note?.token
        if (token == null) e.id else "${e.id} $token"
    }

    fun batchesOf(entries: List<Entry>): List<List<Entry>> = entries.chunked(MAX_IDS)
}
