package it.blackout.mesh

import java.text.Normalizer
import java.util.Locale

/** A check-in line published on someone's behalf: who, whether they are safe, and what they need. */
data class Vouch(
    /** What they call themselves. */
    val subject: String,
    val status: CheckIn,
    val needs: Set<Need> = emptySet(),
    /** People near them, or null if not reported. */
    val people: Int? = null,
    /** The place they pinned on the map; null if not. */
    val spot: Spot? = null,
) {
    /** The visible line. */
    val text: String get() = buildString {
        // An empty cleaned name is drawn as "Someone", so parsing that line back yields "Someone"
        // as the subject.
        append(PREFIX).append(cleanName(subject).ifEmpty { "Someone" })
        append(if (status == CheckIn.SAFE) SAFE else HELP)
        // Needs are written only for HELP, so a SAFE vouch that carries needs loses them in the
        // line.
        if (status == CheckIn.HELP && needs.isNotEmpty()) append(": ").append(Need.text(needs))
        // Only 1 to 99 are shown; 0, negatives and 100 or more leave no people field.
        if (people != null && people in 1 until 100) append(" · 👥 ").append(people)
        if (spot != null && spot.isValid) append(" · 📍 ").append(spot.text)
    }

    companion object {
        const val PREFIX = "👤 "
        private const val SAFE = " is safe"
        private const val HELP = " needs help"

        /** Parses a line made by [text]; null if it isn't one. */
        fun of(text: String): Vouch? {
            if (!text.startsWith(PREFIX)) return null
            // The stated part ends at the first " · ". A cleaned name never holds a middle dot, so
            // that separator can only come after the status.
            val stated = text.substring(PREFIX.length).substringBefore(" · ")
            val name: String
            val status: CheckIn
            val needs: Set<Need>
            if (stated.endsWith(SAFE)) {
                name = stated.dropLast(SAFE.length); status = CheckIn.SAFE; needs = emptySet()
            } else {
                // The last marker splits the name from the needs.
                val split = stated.lastIndexOf(HELP).takeIf { it >= 0 } ?: return null
                val rest = stated.substring(split + HELP.length)
                // Text after the last " needs help" must be empty or start with ": ", or the line
                // is rejected.
                if (rest.isNotEmpty() && !rest.startsWith(": ")) return null // lookalike: not recognised
                name = stated.substring(0, split); status = CheckIn.HELP
                needs = Need.parse(rest.removePrefix(": "))
            }
            // The name is kept in the same cleaned, bounded form the screen shows.
            val clean = cleanName(name).ifEmpty { return null }
            // The place and the people count are read from the published line itself.
            return Vouch(clean, status, needs, CheckIn.peopleIn(text), Spot.last(text))
        }

        /** The comparison key only. Never what is drawn. */
        fun key(name: String): String = plain(nfkc(name).lowercase(Locale.ROOT))

        /** The visible name: the label without what a terminal would make invisible. */
        fun shown(name: String): String = plain(nfkc(name))

        /**
         * Drops what draws nothing, normalizes again and collapses every run of blanks into a
         * single space, without leading or trailing ones.
         */
        private fun plain(text: String): String = buildString(text.length) {
            // Walks by code point, so a supplementary character such as a tag is dropped whole,
            // never one surrogate at a time.
            var i = 0
            while (i < text.length) {
                val c = text.codePointAt(i)
                i += Character.charCount(c)
                if (drawsNothing(c)) continue
                appendCodePoint(c)
            }
        }.let(::nfkc).let { n ->
            // A space is appended only before a visible character.
            buildString(n.length) {
                var pendingSpace = false
                var i = 0
                while (i < n.length) {
                    val c = n.codePointAt(i)
                    i += Character.charCount(c)
                    if (isSpace(c)) { pendingSpace = pendingSpace || isNotEmpty(); continue }
                    if (pendingSpace) append(' ')
                    pendingSpace = false
                    appendCodePoint(c)
                }
            }
        }

        /** Pure ASCII is left as it is. */
        private fun nfkc(s: String): String =
            if (s.any { it.code >= 0x80 }) Normalizer.normalize(s, Normalizer.Form.NFKC) else s

        /** Invisible code points; blanks are never counted here. */
        private fun drawsNothing(c: Int): Boolean = !isSpace(c) && when (c) {
            in 0x00..0x1F -> true   // C0 controls
            in 0x7F..0x9F -> true   // DEL, C1 controls and their 8-bit CSI/OSC
            0xAD -> true            // SOFT HYPHEN
            0x034F -> true          // COMBINING GRAPHEME JOINER
            0x061C -> true          // ARABIC LETTER MARK
            in 0x115F..0x1160 -> true // HANGUL CHOSEONG/JUNGSEONG FILLERS
            in 0x17B4..0x17B5 -> true // KHMER INHERENT VOWELS
            in 0x180B..0x180F -> true // MONGOLIAN FREE VARIATION SELECTORS + MVS
            in 0x200B..0x200F -> true // ZWSP / ZWNJ / ZWJ / LRM / RLM
            in 0x202A..0x202E -> true // BIDI EMBEDDING/OVERRIDE
            in 0x2060..0x206F -> true // WORD JOINER, INVISIBLE FORMS, DEPRECATED FORMATTERS
            0x3164 -> true          // HANGUL FILLER
            in 0xFE00..0xFE0F -> true // VARIATION SELECTORS
            0xFEFF -> true          // BOM / ZWNBSP
            0xFFA0 -> true          // HALFWIDTH HANGUL FILLER
            in 0xFFF0..0xFFFB -> true // SPECIALS
            in 0x1BCA0..0x1BCA3 -> true // SHORTHAND FORMAT CONTROLS
            in 0x1D173..0x1D17A -> true // MUSICAL FORMAT CONTROLS
            in 0xE0000..0xE0FFF -> true // TAGS + VARIATION SELECTORS SUPPLEMENT
            else -> false
        }

        /**
         * Cut at a code-point boundary, never inside a surrogate pair. [MAX_NAME] counts UTF-16
         * units.
         */
        internal fun cleanName(s: String): String {
            // Middle dots become spaces, so a name cannot add a " · " that [of] would read as a
            // separator. Example: "Ann·Bo" gives "Ann Bo".
            val words = words(s.replace('\u00B7', ' '))
            if (words.length <= MAX_NAME) return words
            var cut = words.take(MAX_NAME)
            // If the 24th unit opens a surrogate pair it is dropped too, so the result may be 23
            // units.
            if (cut.last().isHighSurrogate()) cut = cut.dropLast(1)
            // The cut may end on the space between two words.
            return cut.trim()
        }

        private fun words(s: String): String = buildString {
            var pendingSpace = false
            for (c in s) {
                // Whitespace is judged per UTF-16 unit with Char.isWhitespace, not with [isSpace].
                if (c.isWhitespace()) { pendingSpace = pendingSpace || isNotEmpty(); continue }
                if (pendingSpace) append(' ')
                pendingSpace = false
                append(c)
            }
        }

        private fun isSpace(c: Int): Boolean = when (c) {
            in 0x09..0x0D -> true   // TAB, LF, VT, FF, CR
            0x20 -> true            // SPACE
            // NEL and NO-BREAK SPACE fall inside the C1 range of [drawsNothing]. Listing them here
            // keeps them as separating blanks instead of dropping them.
            0x85 -> true            // NEXT LINE
            0xA0 -> true            // NO-BREAK SPACE
            0x1680 -> true          // OGHAM SPACE MARK
            in 0x2000..0x200A -> true // en/em spaces, hair space
            0x2028, 0x2029 -> true  // LINE SEPARATOR / PARAGRAPH SEPARATOR
            0x202F -> true          // NARROW NO-BREAK SPACE
            0x205F -> true          // MEDIUM MATHEMATICAL SPACE
            0x2800 -> true          // BRAILLE PATTERN BLANK
            0x3000 -> true          // IDEOGRAPHIC SPACE
            else -> false
        }

        const val MAX_NAME = 24
    }
}
