package it.blackout.mesh

/**
 * Turns what the app keeps about a message into the ordered list a person can
 * read: saved, left the phone, reached R, reached S...
 *
 * Pure: the caller passes in what it knows and this says what to show.
 */
object Journey {

    /** The line shown for a message that other phones carried. */
    const val CARRIED = "Carried by other phones on the way. They can't read it, " +
        "and DarkProof never notes whose they are."

    /** Shown when the whole chain was encrypted. */
    const val SEALED = "Sealed the whole way"

    /** The most hops a note can report. */
    const val MAX_HOPS = 16

    /** After this long with no phone in reach, a saved message is no longer passed on. */
    private const val PASSED_ON_MS = 7L * 24 * 60 * 60 * 1000

    /** The letter stored per link. An unknown lower-case letter reads as [OTHER]. */
    enum class Link(val letter: Char?, val over: String) {
        BLUETOOTH('b', "Over Bluetooth"),
        WIFI('w', "Over a Wi-Fi network"),
        /** A peer reached directly over phone-to-phone Wi-Fi. */
        DIRECT('p', "Over phone-to-phone Wi-Fi"),
        /** A LoRa or MeshCore radio mesh. The letter says a radio carried it, never
         *  which one. */
        RADIO('r', "Over the radio"),
        INTERNET('i', "Over the internet"),
        /** A lower-case letter this build does not know: shown as a link, never as
         *  one we understand. */
        OTHER(null, "Over another link");

        companion object {
            /**
             * Known letters match first. OTHER has no letter, so it only catches any other a to z.
             * Upper case, digits and other bytes give null.
             */
            fun of(letter: Int): Link? = entries.firstOrNull { it.letter?.code == letter }
                ?: if (letter in 'a'.code..'z'.code) OTHER else null

            /** The link a known peer id sits on; null when no link owns it. */
            fun ofPeer(peer: String?): Link? = when {
                peer == null -> null
                // Checked in this order, so a peer id owned by more than one link gets the first
                // one here.
                BleLink.owns(peer) -> BLUETOOTH
                WifiLinks.owns(peer) -> WIFI
                NearbyPeers.owns(peer) -> DIRECT
                peer == LoraLink.PEER || peer == MeshCoreLink.PEER -> RADIO
                NostrLink.owns(peer) -> INTERNET
                else -> null
            }
        }
    }

    /** What one relayer added to a packet: how far it has come, and the link the
     *  relayer noted it arriving on. Nothing that identifies the relayer. */
    data class Note(val hops: Int, val link: Link) {
        /** The token for this note, or null when the link has no letter. */
        val token: String? get() = link.letter?.let { "h$hops$it" }

        /**
         * With 0 hops it is just the link, as in "Over Bluetooth". With 3 hops it reads "Over
         * Bluetooth · about 3 hops".
         */
        val text: String
            get() = if (hops == 0) link.over
            else "${link.over} · about $hops ${if (hops == 1) "hop" else "hops"}"

        companion object {
            /**
             * The hops implied by the TTL received, clamped to 0..[MAX_HOPS]; null
             * for a link with no letter.
             */
            fun of(ttlReceived: Int, link: Link): Note? {
                // OTHER has no letter, so its note could never be written as a token.
                link.letter ?: return null
                // With a TTL of 13 this gives 3 hops. A TTL above 16 gives 0, and a negative TTL
                // gives 16.
                return Note((MAX_HOPS - ttlReceived).coerceIn(0, MAX_HOPS), link)
            }

            /**
             * Exactly `h`, one or two digits and a single link letter: three or
             * four bytes. Null when malformed or above [MAX_HOPS].
             */
            fun parse(token: String): Note? {
                val bytes = token.toByteArray(Charsets.UTF_8)
                // The length is counted in UTF-8 bytes, so a multi-byte character fails it. "h3b"
                // has 3 bytes and "h16w" has 4.
                if (bytes.size !in 3..4 || bytes[0] != 'h'.code.toByte()) return null
                // An unknown lower-case letter yields an OTHER note, and that note has no token to
                // write back.
                val link = Link.of(bytes.last().toInt().and(0xFF)) ?: return null
                var hops = 0
                // Only the bytes between "h" and the letter are digits. A leading zero is
                // accepted, so "h05b" gives 5 hops.
                for (i in 1 until bytes.lastIndex) {
                    val digit = bytes[i].toInt().and(0xFF)
                    if (digit !in '0'.code..'9'.code) return null
                    hops = hops * 10 + (digit - '0'.code)
                }
                // "h17b" or "h99b" parse cleanly but are still rejected.
                return if (hops <= MAX_HOPS) Note(hops, link) else null
            }
        }
    }

    /** The link a message left this phone on, and when. */
    data class Left(val link: Link, val at: Long) {
        /** Stored as the link letter followed by the decimal time. */
        val saved: String? get() = link.letter?.let { "$it$at" }

        companion object {
            fun parse(saved: String): Left? {
                val letter = saved.firstOrNull()?.code ?: return null
                // OTHER is refused here because its saved form could not be rebuilt.
                val link = Link.of(letter)?.takeIf { it != Link.OTHER } ?: return null
                // The digits-only check rejects a sign, so a parsed time is never negative.
                val decimalMillis = saved.substring(1)
                    .takeIf { it.isNotEmpty() && it.all { c -> c in '0'..'9' } }
                    ?: return null
                // This is still null when the digits overflow a Long.
                val at = decimalMillis.toLongOrNull() ?: return null
                return Left(link, at)
            }
        }
    }

    data class Step(
        val kind: Kind,
        val title: String,
        val detail: String?,
        val at: Long?,
        val later: String?,
    ) {
        enum class Kind { SAVED, LEFT, REACHED, UNCONFIRMED }
    }

    /** How long after writing something happened; null for a negative span. */
    fun later(ms: Long): String? = if (ms < 0) null else (ms / 60_000).let {
        // Minutes are truncated, so 90 min reads "1 h later". Up to 47 h shows hours, and 2880 min
        // reads "2 days later".
        when {
            it < 1 -> "Less than a minute later"
            it < 60 -> "$it min later"
            it < 2880 -> "${it / 60} h later"
            else -> "${it / (60 * 24)} days later"
        }
    }

    /** The whole journey, in order, for one message. */
    fun steps(
        written: Long,
        handedOff: Boolean,
        left: Left?,
        readers: List<Reader>,
        now: Long,
    ): List<Step> {
        // Only a message never handed off and read by no one stays at the saved step.
        if (!handedOff && readers.isEmpty()) return listOf(
            Step(
                Step.Kind.SAVED,
                "Saved on this phone",
                if (now - written > PASSED_ON_MS)
                    "No phone was in reach for 7 days. It is no longer passed on."
                else
                    "No phone is in reach yet. It leaves by itself when one is.",
                written, null,
            ),
        )
        // LEFT always comes first. Its link and time are null when [left] is null.
        val out = mutableListOf(Step(
            Step.Kind.LEFT,
            "Left your phone",
            left?.link?.over,
            left?.at,
            null,
        ))
        // Readers keep the given order. An empty name reads "someone", and later is null when a
        // reader's time is before writing.
        for (r in readers) out.add(
            Step(Step.Kind.REACHED, "Reached ${r.name.ifEmpty { "someone" }}", r.note?.text, r.ts, later(r.ts - written)),
        )
        // This step appears only for a handed-off message that no one has read.
        if (readers.isEmpty()) out.add(
            Step(Step.Kind.UNCONFIRMED, "Not confirmed by anyone yet", null, null, null),
        )
        return out
    }

    /** Whether any reader's note shows two or more hops. */
    fun wasCarried(readers: List<Reader>): Boolean = readers.any { (it.note?.hops ?: 0) >= 2 }
}
