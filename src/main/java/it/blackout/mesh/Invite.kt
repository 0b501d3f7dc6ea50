package it.blackout.mesh

import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale

/**
 * A join link:  darkproof://join?name=…&code=…&admins=…   or   https://invite-link.example/join#name=…&code=…&admins=…
 */
object Invite {

    /**
     * Look-alike letters: each space-separated entry is a character from another
     * script followed by the Latin letter it draws like. Names that differ only by
     * these characters look identical to the eye.
     */
    const val LOOKS =
        "\u0410A \u0412B \u0415E \u0405S \u0406I \u0408J \u041aK \u041cM \u041dH \u041eO \u0420P \u0421C \u0422T \u0423Y \u0425X \u0500D \u051aQ \u051cW \u04c0l \u0430a \u0435e \u0455s \u0456i \u0458j \u043eo \u0440p \u0441c \u0443y \u0445x \u04bbh \u0501d \u051bq \u051dw \u0475v \u04cfl \u0391A \u0392B \u0395E \u0396Z \u0397H \u0399I \u039aK \u039cM \u039dN \u039fO \u03a1P \u03a4T \u03a5Y \u03a7X \u03bfo \u03b1a \u03bdv \u03b9i \u03bak \u03c1p \u03c5u \u03c7x \u03f3j \u0131i \u0251a \u0261g \u01c0l \u0585o \u057du \u0570h"

    /**
     * Each entry maps its first code point to its second. offsetByCodePoints finds where the
     * second one starts, so a character outside the BMP would still split correctly.
     */
    private val looks: Map<Int, Int> = LOOKS.split(" ").associate {
        it.codePointAt(0) to it.codePointAt(it.offsetByCodePoints(0, 1))
    }

    /** Start of the web form of a join link; the items follow the '#'. */
    const val WEB_PREFIX = "https://invite-link.example/join#"

    fun url(name: String, code: String, pins: String = ""): String =
        "darkproof://join?${items(name, code, pins)}"

    /**
     * Puts every item in the FRAGMENT (after '#'): a browser never sends the
     * fragment to the server, so the server does not see the code.
     */
    fun webUrl(name: String, code: String, pins: String = ""): String =
        "$WEB_PREFIX${items(name, code, pins)}"

    private fun items(name: String, code: String, pins: String): String =
        "name=${enc(name)}&code=${enc(code)}" + if (pins.isEmpty()) "" else "&admins=$pins"

    /** Name and code of a link; a missing name becomes the default, unparseable yields null. */
    fun parse(link: String): Pair<String, String>? {
        val q = query(link) ?: return null
        // The code is trimmed and must be 8 to 200 characters long. Any other length makes the
        // whole link unparseable.
        val code = q["code"]?.trim().takeIf { it != null && it.length in MIN_CODE_LENGTH..200 } ?: return null
        return cleanName(q["name"] ?: "") to code
    }

    /** A group or person name, cleaned to what can safely be shown and stored: one
     * length cap, one empty check. */
    fun cleanName(raw: String): String {
        var n = Vouch.shown(raw)
        // The name is cut to 24 chars. A trailing high surrogate is then dropped, so a surrogate
        // pair is never split in half.
        if (n.length > MAX_GROUP_NAME) n = n.take(MAX_GROUP_NAME).let { if (Character.isHighSurrogate(it.last())) it.dropLast(1) else it }.trim()
        return n.ifEmpty { "Group" }
    }

    /**
     * The reading of a name: what can be drawn, not what was kept.
     *
     * Cyrillic "а" and Latin "a" are two different characters that LOOK identical.
     * Accents are dropped, same-look letters collapse to one shape (looks), and
     * 0/1/l/| read the way they read on screen (o, i, i, i); "rn" and "vv" read as
     * "m" and "w".
     */
    fun lookKey(name: String): String {
        // NFD splits "é" into "e" plus a non-spacing mark, and the loop skips that mark. The look
        // map runs before lowercasing, so both upper and lower keys match. For example, "Al0e"
        // gives "aioe".
        val shown = Normalizer.normalize(Vouch.shown(name), Normalizer.Form.NFD)
        return buildString {
            shown.codePoints().forEach { cp ->
                if (Character.getType(cp) != Character.NON_SPACING_MARK.toInt()) appendCodePoint(looks[cp] ?: cp)
            }
        }.lowercase().map { when (it) { '0' -> 'o'; '1', 'l', '|' -> 'i' ; else -> it } }
            .joinToString("").replace("rn", "m").replace("vv", "w")
    }

    /** True when two typed names would draw the same: the pre-send check. */
    fun looksLike(a: String, b: String): Boolean = lookKey(a) == lookKey(b)

    const val MIN_CODE_LENGTH = 8
    const val MAX_GROUP_NAME = 24

    const val MAX_PINS = 5
    private const val PIN_CHARS = 32   // hex of the first 16 bytes of the key's SHA-256

    /** Characters dropped from a typed or read-aloud code. */
    private const val SEPARATORS = " \u00a0\t\n\r-_\u2010\u2011\u2012\u2013\u2014\u2015\u2212"

    /**
     * This is integer division: 96 characters count as 3 admins, and a partial pin counts for
     * nothing.
     */
    fun adminCount(pins: String): Int = pins.length / PIN_CHARS

    /** Whether this code is neither the current nor the pending one. */
    fun asks(code: String, current: String?, pending: String?): Boolean =
        code != current && code != pending

    /** Reads the items of a join link; the first value of a repeated key wins. */
    private fun query(link: String): Map<String, String>? {
        // A user can paste an invite along with the messages around it. Read the
        // token, not the whole chat: a stray word before the scheme breaks the match.
        val token = link.trim().split(Regex("\\s+"))
            .firstOrNull { it.startsWith("darkproof://", true) || it.contains("invite-link.example/join", true) } ?: link.trim()

        // Both patterns are anchored, so the token must be the link alone. Only the text after '?'
        // or '#' is read.
        val m = APP_LINK.find(token) ?: WEB_LINK.find(token) ?: return null
        val q = LinkedHashMap<String, String>()
        for (part in m.groupValues[1].split("&")) {
            val i = part.indexOf('=')
            // Parts with no '=' are skipped. Keys are decoded before they are compared.
            if (i >= 0) q.putIfAbsent(dec(part.substring(0, i)), dec(part.substring(i + 1)))
        }
        return q
    }

    /** The admin pins of a link, or "" when missing or malformed. */
    fun pins(link: String): String =
        query(link)?.get("admins")
            ?.takeIf { p ->
                p.isNotEmpty() && p.length % PIN_CHARS == 0 && p.length <= MAX_PINS * PIN_CHARS &&
                    p.all { it in "0123456789abcdef" }
            }
            ?: ""

    /** The first 16 bytes of the key's SHA-256, in hex. */
    fun pin(pub: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(pub).take(16)
            .joinToString("") { "%02x".format(it) }

    /** True when the link names no admins, or names this maker. */
    fun allows(pins: String, maker: ByteArray): Boolean =
        pins.isEmpty() || names(pins, maker)

    /**
     * pin() writes lowercase hex, so a pin in uppercase never matches here.
     */
    fun names(pins: String, maker: ByteArray): Boolean =
        pins.chunked(PIN_CHARS).contains(pin(maker))

    /** The pins to keep after joining: a code already held keeps the saved pins as they are;
     * otherwise only pins of held groups stay, plus this code's own pins if it has any. */
    fun joinPins(saved: Map<String, String>, groups: Collection<String>, code: String, pins: String): Map<String, String> =
        if (code in groups) saved else saved.filterKeys { it in groups } + (if (pins.isEmpty()) emptyMap() else mapOf(code to pins))

    /**
     * Reads the code however the invite arrived: a link, a pasted link with the
     * rest of the message around it, or a code typed or read aloud with hyphens
     * or spaces. A 16-symbol code comes back in groups of four.
     */
    fun normalizeCode(input: String): String {
        // A parsed link returns its code as written, without regrouping.
        parse(input)?.let { return it.second }
        val trimmed = input.trim()
        val folded = trimmed
            .filterNot { it in SEPARATORS }
            .map { if (it in 'a'..'z') it.uppercaseChar() else it }
        val raw = folded.joinToString("")
        // For example, "abcd efgh jkmn pqrs" becomes "ABCD-EFGH-JKMN-PQRS". Input of any other
        // length, or with other characters, comes back only trimmed.
        if (raw.length != 16 || raw.any { it !in SYMBOLS }) return trimmed
        return raw.chunked(4).joinToString("-")
    }

    /** Whether a code has exactly the form newCode makes. */
    fun isGeneratedCode(code: String): Boolean = GENERATED_CODE.matches(code)

    /** 16 random symbols, written in four groups of four. */
    fun newCode(): String {
        val bytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // SYMBOLS has 32 entries and 256 is a multiple of 32, so each symbol is equally likely.
        // Sixteen symbols give 80 bits.
        val raw = (0 until 16).map { SYMBOLS[(bytes[it].toInt() and 0xFF) % SYMBOLS.length] }
        return raw.chunked(4).joinToString("-") { it.joinToString("") }
    }

    /**
     * There is no I, O, 0 or 1, since these read alike. GENERATED_CODE uses the same set.
     */
    const val SYMBOLS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    private fun enc(s: String): String = buildString {
        for (b in s.toByteArray(Charsets.UTF_8)) {
            val c = b.toInt() and 0xFF
            // Only ASCII letters, digits and -._~ pass. Every other UTF-8 byte is escaped, so "é"
            // becomes "%C3%A9".
            if (c.toChar().isLetterOrDigit() && c < 128 || c.toChar() in "-._~") append(c.toChar())
            else append('%').append("%02X".format(Locale.ROOT, c))
        }
    }

    private fun dec(s: String): String = try {
        // URLDecoder turns '+' into a space, so escaping it first keeps a literal '+'. A malformed
        // escape returns the raw text.
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (_: Exception) { s }

    private val APP_LINK = Regex("""^(?i:darkproof)://(?i:join)\?(.*)$""")
    private val WEB_LINK = Regex("""^(?i:https?)://(?i:(?:www\.)?invite-link\.example)/(?i:join)(?:/|\.html)?(?:\?[^#]*)?#(.*)$""")
    private val GENERATED_CODE = Regex("""^[A-HJ-NP-Z2-9]{4}(-[A-HJ-NP-Z2-9]{4}){3}$""")
}
