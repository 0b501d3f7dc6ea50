/*
 * Bounds the text handed to a model: head and tail cut a string to a UTF-8 byte budget, field
 * cleans short values such as names, status renders one person's check-in on one line, and fit
 * keeps the newest turns within character and turn budgets, with historyChars turning a spent size
 * into the room left for history.
 */
package it.blackout.mesh

object AiContext {

    const val MAX_SITUATION_BYTES = 2000

    const val MAX_CATCH_UP_BYTES = 1500

    const val MAX_HISTORY_CHARS = 4000
    const val MAX_TURNS = 12

    const val ROOM_TOKENS = 2722

    /**
     * What is left of [ROOM_TOKENS] for history, at four characters to a
     * token, capped at [MAX_HISTORY_CHARS].
     */
    fun historyChars(bytes: Int): Int =
        ((ROOM_TOKENS - bytes).toLong() * 4)
            .coerceIn(0, MAX_HISTORY_CHARS.toLong()).toInt()

    /**
     * Walks whole code points from the start, so a surrogate pair is never split; for example,
     * "aé" with maxBytes 2 gives "a", since é costs 2 bytes.
     */
    fun head(s: String, maxBytes: Int): String {
        var i = 0; var b = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            b += utf8(cp)
            if (b > maxBytes) break
            i += Character.charCount(cp)
        }
        return s.substring(0, i)
    }

    /**
     * Same walk from the end with codePointBefore, keeping the last whole code points that fit.
     */
    fun tail(s: String, maxBytes: Int): String {
        var i = s.length; var b = 0
        while (i > 0) {
            val cp = s.codePointBefore(i)
            b += utf8(cp)
            if (b > maxBytes) break
            i -= Character.charCount(cp)
        }
        return s.substring(i)
    }

    /**
     * Trims and collapses whitespace runs into single spaces, and swaps
     * angle brackets for look-alikes before cutting to [max].
     */
    fun field(s: String, max: Int = 40): String {
        val clean = StringBuilder()
        var space = false
        for (ch in s) {
            if (ch.isWhitespace()) {
                // Whitespace before any text is skipped outright; later runs only set the flag, so
                // a trailing run never reaches the output.
                if (clean.isNotEmpty()) {
                    space = true
                    continue
                }
            } else {
                if (space) clean.append(' ')
                clean.append(
                    when (ch) {
                        '<' -> '‹'; '>' -> '›'; else -> ch
                    }
                )
            }
            space = false
        }
        return Cut.units(clean.toString(), max)
    }

    fun status(p: Person, ago: (Long) -> String): String {
        val state = p.checkIn ?: return "has not checked in"
        val source = p.reportedBy?.let { "reported by ${field(it)}" } ?: "checked in"
        return "${if (state == CheckIn.SAFE) "safe" else "NEEDS HELP"} ($source ${ago(p.checkInTs)})"
    }

    /**
     * Keeps the newest turns that fit both budgets, then drops leading turns
     * until the first one kept is a question.
     */
    fun <T> fit(
        turns: List<T>,
        text: (T) -> String,
        isQuestion: (T) -> Boolean,
        maxChars: Int = MAX_HISTORY_CHARS,
        maxTurns: Int = MAX_TURNS,
    ): List<T> {
        val out = ArrayDeque<T>()
        var spent = 0
        for (t in turns.asReversed()) {
            val n = text(t).length
            // Stops at the first turn that does not fit instead of skipping it, so the kept turns
            // stay contiguous.
            if (out.size >= maxTurns || spent + n > maxChars) break
            out.addFirst(t)
            spent += n
        }
        while (out.isNotEmpty() && !isQuestion(out.first())) out.removeFirst()
        return out.toList()
    }

    /**
     * Number of bytes the code point takes in UTF-8.
     */
    private fun utf8(cp: Int): Int = when {
        cp < 0x80 -> 1; cp < 0x800 -> 2; cp < 0x10000 -> 3; else -> 4
    }
}
