package it.blackout.mesh

import java.text.Normalizer

/**
 * On-device profanity filter for the public chat.
 *
 * Each offending word is shown as a bullet mask (one • per character of its
 * accent-folded form). Words are matched whole or by prefix, with:
 *  - accent folding (garçon ≡ garcon),
 *  - l33t mapping (5h1t → shit),
 *  - letter-stretch detection (fuuuck → fuck).
 * Words are lowercase ASCII/Italian roots; only Latin letters a–z survive the
 * folding, so Cyrillic/CJK never match.
 */
object WordFilter {

    const val LIST =
        "fuck* motherfuck* shit* bitch* bastard* asshole* cunt* dickhead* wanker* twat* " +
        "whore* slut* porn* blowjob* dildo* cumshot* nigger* nigga* faggot* kike* spic " +
        "spics wetback* tranny trannies gook gooks retard retards retarded paki pakis " +
        "cazz* minchi* vaffanculo* fanculo* stronz* coglion* puttana puttane puttaniere " +
        "troia troie frocio froci ricchion* culatton* porcodio dioporco porcamadonna"

    private val words = LIST.split(' ')
    private val exact = words.filter { !it.endsWith('*') }.toSet()
    // "word*" → prefix match (cazz* matches cazzo…).
    private val prefixes = words.filter { it.endsWith('*') }.map { it.dropLast(1) }

    // Token = letter or digit (Cyrillic/CJK are categories L*/N* too → they never
    // equal a listed word, so they pass through untouched), any combining mark (so
    // "ca\u0300zzo" keeps its accent glued), or an l33t char.
    private fun inToken(c: Char): Boolean =
        c.isLetterOrDigit() || c == '@' || c == '$' ||
            c.category == CharCategory.NON_SPACING_MARK

    // Accent folding by canonical decomposition: é → e + U+0301, the marks dropped.
    private fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(MARKS, "")

    // Exact word, or starts with one of the listed prefixes.
    private fun listed(k: String): Boolean =
        k in exact || prefixes.any { k.startsWith(it) }

    /** The word (raw, as typed) is a listed insult — whole-word/prefix, accent/l33t-folded. */
    fun offensive(token: String): Boolean {
        // Digits outside LEET and any non-Latin letter are dropped here. So "5h1t" becomes "shit",
        // and an all-Cyrillic token folds to nothing and is never offensive.
        val k = fold(token).lowercase()
            .map { LEET[it] ?: it }.filter { it in 'a'..'z' }.joinToString("")
        if (k.isEmpty()) return false
        if (listed(k)) return true
        // Letter stretched beyond doubles ("fuuuck") — "bookkeeper" survives (pairs only).
        if (!STRETCHED.containsMatchIn(k)) return false
        // Runs are cut to pairs first, then to single letters. "puttttana" becomes "puttana" and
        // matches only the first way. "fuuuck" becomes "fuuck" (not listed), then "fuck", which
        // matches.
        return listed(RUNS.replace(k, "$1$1")) || listed(RUNS.replace(k, "$1"))
    }

    /** Every offending word → one • per character of its accent-folded form;
     *  tokens without a letter are left as they are. */
    fun clean(text: String): String = buildString {
        var i = 0
        while (i < text.length) {
            // Anything outside a token, such as spaces or punctuation, is copied as is.
            if (!inToken(text[i])) { append(text[i]); i++; continue }
            var j = i
            while (j < text.length && inToken(text[j])) j++
            var tok = text.substring(i, j)
            // Only tokens holding a letter are checked, so pure numbers like "2024" pass
            // unchanged. offensive() runs at most once per token.
            for (c in tok) {
                if (c.isLetter()) {
                    if (offensive(tok)) tok = "•".repeat(fold(tok).length)
                    break
                }
            }
            append(tok)
            i = j
        }
    }

    private val MARKS = Regex("\\p{Mn}+")
    private val STRETCHED = Regex("(.)\\1\\1")
    /**
     * STRETCHED only detects a triple. RUNS then rewrites every run of three or more.
     */
    private val RUNS = Regex("(.)\\1{2,}")
    private val LEET: Map<Char, Char> = mapOf(
        '0' to 'o', '1' to 'i', '3' to 'e', '4' to 'a',
        '5' to 's', '7' to 't', '@' to 'a', '$' to 's',
    )
}
