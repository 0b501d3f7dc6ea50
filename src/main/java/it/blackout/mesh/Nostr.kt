package it.blackout.mesh

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Nostr transport: kind-3871 events carrying packets, addressed by mailbox tags.
 */
object Nostr {
    /** Custom event kind carrying a packet. */
    const val KIND = 3871

    /** Prefix of the mailbox `t` tag; the mailbox follows as four lowercase hex digits. */
    const val TAG_PREFIX = "dp1-"

    /** NIP-40 expiration advertised on every event: one week. */
    const val KEEP_S = 7 * 24 * 3600L

    /** Mailbox of the public channel; only events there yield a [Subject]. */
    const val PUBLIC_MAILBOX = 38262

    const val RELAY_PER_MINUTE = 6_000
    const val PAGE = 500
    const val MAX_PAGES = 4

    /** How far an event's created_at may lag behind its packet's timestamp, in seconds. */
    const val SINCE_MARGIN_S = 25 * 60L

    /**
     * Only the low 16 bits are used. For example, 38262 gives "dp1-9576", and -1 gives "dp1-ffff".
     */
    fun tag(mailbox: Int): String = TAG_PREFIX + String.format("%04x", mailbox and 0xffff)

    /**
     * JSON string escaping as NIP-01 specifies for event serialization: `"`, `\` and the
     *  C0 controls are escaped, everything else is copied.
     */
    fun quote(s: String): String = buildString {
        append('"')
        // Characters other than those listed, including non-ASCII and DEL, are copied unescaped.
        // This matches what NIP-01 serialization expects.
        for (c in s) when (c) {
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            '\b' -> append("\\b")
            '\u000C' -> append("\\f")
            else -> if (c.code < 0x20) append("\\u%04x".format(c.code)) else append(c)
        }
        append('"')
    }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /**
     * Input is expected as even-length hex. A character that is not hex throws
     * NumberFormatException.
     */
    private fun unhex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /**
     * NIP-01 event id: SHA-256 of the canonical serialization, built by hand so the
     *  escaping is exactly that of [quote].
     */
    fun eventId(
        pubkey: String,
        createdAt: Long,
        kind: Int,
        tags: List<List<String>>,
        content: String,
    ): String {
        val ser =
            buildString {
                append("[0,").append(quote(pubkey)).append(',')
                append(createdAt).append(',').append(kind).append(',')
                // Each tag becomes an array of quoted strings. An empty tag list serializes as
                // "[]".
                append(tags.joinToString(",", "[", "]") { t -> t.joinToString(",", "[", "]") { quote(it) } })
                append(',').append(quote(content)).append(']')
            }
        // Kotlin's toByteArray encodes as UTF-8, which NIP-01 requires for the hashed
        // serialization.
        return hex(MessageDigest.getInstance("SHA-256").digest(ser.toByteArray()))
    }

    /**
     * Build a signed kind-3871 event carrying [p].
     *
     * [aux] is passed to the signature when given; null uses [Schnorr.sign]'s default.
     */
    fun event(
        p: Packet,
        secret: ByteArray,
        now: Long = System.currentTimeMillis() / 1000,
        aux: ByteArray? = null,
    ): JSONObject {
        val pubkey = hex(Schnorr.publicKey(secret))
        val tags =
            listOf(
                listOf("t", tag(Packet.mailbox(p.id))),
                listOf("x", p.id), // lets [have] ask for a packet by its id
                listOf("expiration", (now + KEEP_S).toString()),
            )
        val content = Base64.getEncoder().encodeToString(p.encode())
        // The same now, tags and content go into the id and into the object below. Changing one
        // without the other breaks the id.
        val id = eventId(pubkey, now, KIND, tags, content)
        // The 32-byte id is signed, not its hex text.
        val sig = if (aux == null) Schnorr.sign(secret, unhex(id)) else Schnorr.sign(secret, unhex(id), aux)
        return JSONObject()
            .put("id", id)
            .put("pubkey", pubkey)
            .put("created_at", now)
            .put("kind", KIND)
            .put("tags", JSONArray(tags.map { JSONArray(it) }))
            .put("content", content)
            .put("sig", hex(sig))
    }

    /** Outbound ["EVENT", e]. */
    fun publish(event: JSONObject): String = JSONArray().put("EVENT").put(event).toString()

    /** [now] rounded down to a multiple of 1024 s. */
    fun blurred(now: Long): Long = now - now % 1024

    /**
     * REQ over our mailbox tags for the last [KEEP_S] seconds, with limit 1.
     */
    fun live(
        subId: String,
        mailboxes: Collection<Int>,
        now: Long = System.currentTimeMillis() / 1000,
    ): String =
        JSONArray()
            .put("REQ")
            .put(subId)
            .put(
                JSONObject()
                    .put("kinds", JSONArray().put(KIND))
                    .put("#t", JSONArray(mailboxes.map { tag(it) }))
                    .put("since", now - KEEP_S)
                    .put("limit", 1),
            ).toString()

    /**
     * One page of one mailbox from [since], bounded to [PAGE]. With [until] it is one page
     *  of a backward walk.
     */
    fun catchUp(
        subId: String,
        mailbox: Int,
        since: Long,
        until: Long?,
    ): String =
        JSONArray()
            .put("REQ")
            .put(subId)
            .put(
                JSONObject()
                    .put("kinds", JSONArray().put(KIND))
                    .put("#t", JSONArray().put(tag(mailbox)))
                    .put("since", since)
                    .also { if (until != null) it.put("until", until) }
                    .put("limit", PAGE),
            ).toString()

    /**
     * The reason of a rejecting "OK", or null for anything else.
     */
    fun refusal(text: String): String? =
        runCatching {
            val a = JSONArray(text)
            // With fewer than three elements getBoolean throws, and the frame yields null. The
            // return leaves refusal itself, because runCatching is inline.
            if (a.getString(0) != "OK" || a.getBoolean(2)) return null
            a.optString(3)
        }.getOrNull()

    fun close(subId: String): String = JSONArray().put("CLOSE").put(subId).toString()

    private val random = SecureRandom()

    /**
     * [prefix] plus 16 random hex characters.
     */
    fun subId(prefix: String): String {
        // 8 random bytes give the 16 hex characters.
        val b = ByteArray(8)
        random.nextBytes(b)
        return prefix + hex(b)
    }

    /**
     * Name of the first non-empty relay set in [boxes] whose mailboxes include [packetId]'s,
     *  or an empty name when none does or the packet is not [mine].
     */
    fun scope(
        packetId: String,
        mine: Boolean,
        boxes: Map<String, List<Int>>,
    ): String =
        if (!mine) {
            ""
        } else {
            val box = Packet.mailbox(packetId)
            // Picks the first match in the map's iteration order. Empty keys are skipped, so an
            // empty result always means no set.
            boxes.entries.firstOrNull { it.key.isNotEmpty() && box in it.value }?.key
                ?: ""
        }

    /**
     * Does this packet concern us: one of our mailboxes or a packet we asked for.
     */
    fun takes(
        p: Packet,
        mailboxes: Collection<Int>,
        asked: Collection<String>,
    ): Boolean = Packet.mailbox(p.id) in mailboxes || p.id in asked

    /** Parsed "OK". A `duplicate` refusal counts as accepted: the relay already holds it. */
    class Ok(
        val eventId: String,
        val accepted: Boolean,
        val reason: String,
    )

    fun ok(text: String): Ok? =
        runCatching {
            val a = JSONArray(text)
            /**
             * The length check comes before getBoolean(2). A missing reason reads as an empty
             * string.
             */
            if (a.getString(0) != "OK" || a.length() < 3) return null
            val reason = a.optString(3)
            /**
             * Both the duplicate prefix and the success flag count as accepted. The prefix check
             * ignores case.
             */
            Ok(a.getString(1), a.getBoolean(2) || reason.lowercase().startsWith("duplicate"), reason)
        }.getOrNull()

    /**
     * A decoded inbound event and where it came from.
     *
     *  [createdAt] is the timestamp the relay reported for the event.
     */
    class Received(
        val packet: Packet,
        val eventId: String, // lowercase hex, 32 bytes
        val pubkey: String, // lowercase hex, 32 bytes
        val createdAt: Long = 0L,
        val subId: String = "", // the subscription that delivered it
        // Whether the tags name the packet's mailbox with a full-lifetime expiration.
        val reaches: Boolean = false,
        // The signature parts, only for public-mailbox events whose id matches their contents.
        val subject: Subject? = null,
    )

    /** The signature parts of an event, held for verification later. */
    class Subject(
        val eventId: String,
        val pubkey: String,
        val sig: String,
    )

    /** Whether [s] carries a valid Schnorr signature over its event id. */
    fun signed(s: Subject): Boolean =
        isHex(s.eventId, 32) &&
            isHex(s.pubkey, 32) &&
            isHex(s.sig, 64) &&
            runCatching { Schnorr.verify(unhex(s.pubkey), unhex(s.eventId), unhex(s.sig)) }.getOrDefault(false)

    /**
     * A decoded inbound kind-3871 event, or null for anything that is not one.
     */
    fun received(text: String): Received? =
        runCatching {
            val a = JSONArray(text)
            if (a.getString(0) != "EVENT" || a.length() < 3) return null
            val e = a.getJSONObject(2)
            if (e.getInt("kind") != KIND) return null
            val content = Base64.getDecoder().decode(e.getString("content"))
            val packet = Packet.decode(content) ?: return null
            // optLong gives 0 when created_at is absent. A negative value fails require, and
            // runCatching turns that into a null result.
            val createdAt = e.optLong("created_at").also { require(it >= 0) }
            // A non-string id or pubkey yields null rather than being converted to text.
            val eventId = e.opt("id") as? String ?: return null
            val pubkey = e.opt("pubkey") as? String ?: return null
            require(isHex(eventId, 32) && isHex(pubkey, 32))
            // Malformed tags leave the event unreached and without a subject.
            val tags = tagsOf(e)
            // Index 1 is the subscription id. It is read as a string, and a missing one makes the
            // result null.
            Received(
                packet,
                eventId,
                pubkey,
                createdAt,
                a.getString(1),
                tags?.let { reaches(it, packet, createdAt) } ?: false,
                tags?.let { subject(e, it, packet, eventId, pubkey, createdAt) },
            )
        }.getOrNull()

    /** Strict lowercase hex of exactly [bytes] bytes. */
    private fun isHex(
        s: String,
        bytes: Int,
    ): Boolean = s.length == bytes * 2 && s.all { it in '0'..'9' || it in 'a'..'f' }

    /** The tag arrays, strictly: any non-array or non-string element rejects the frame. */
    private fun tagsOf(e: JSONObject): List<List<String>>? {
        // A missing or non-array tags field gives null, just like a bad element.
        val outer = e.optJSONArray("tags") ?: return null
        return List(outer.length()) { i ->
            val inner = outer.optJSONArray(i) ?: return null
            // A non-local return from tagsOf: one non-string element makes the whole tag list
            // null, and then reaches is false and subject is null.
            List(inner.length()) { j -> inner.opt(j) as? String ?: return null }
        }
    }

    /**
     * Whether the event carries the packet's mailbox tag, advertises no expiration earlier
     *  than [KEEP_S] after [createdAt], and was created no more than [SINCE_MARGIN_S]
     *  before the packet's timestamp.
     */
    private fun reaches(
        tags: List<List<String>>,
        p: Packet,
        createdAt: Long,
    ): Boolean {
        val t = tag(Packet.mailbox(p.id))
        if (tags.none { it.size >= 2 && it[0] == "t" && it[1] == t }) return false
        // Clamped, so that an absurd timestamp does not overflow.
        val lifetime = if (createdAt > Long.MAX_VALUE - KEEP_S) Long.MAX_VALUE else createdAt + KEEP_S
        // Every expiration tag must cover the full lifetime; an unreadable one counts as 0.
        for (tag in tags) {
            // An event with no expiration tag passes this loop. A tag holding only its name, or a
            // value that is not a number, reads as 0 and fails.
            if (tag.isNotEmpty() && tag[0] == "expiration" &&
                (tag.getOrNull(1)?.toLongOrNull() ?: 0L) < lifetime
            ) {
                return false
            }
        }
        // p.ts is in milliseconds and createdAt in seconds. For example, p.ts 1,000,000,000 gives
        // 1,000,000 s, so createdAt must be at least 998,500.
        return createdAt >= p.ts / 1000 - SINCE_MARGIN_S
    }

    /**
     * The signature parts of an event in [PUBLIC_MAILBOX] whose id matches its contents,
     *  or null.
     */
    private fun subject(
        e: JSONObject,
        tags: List<List<String>>,
        p: Packet,
        eventId: String,
        pubkey: String,
        createdAt: Long,
    ): Subject? {
        if (Packet.mailbox(p.id) != PUBLIC_MAILBOX) return null
        val sig = e.opt("sig") as? String ?: return null
        if (!isHex(sig, 64)) return null
        // The id is recomputed from the received tags and raw content, so a single altered field
        // drops the subject. KIND stands in for the event's kind, which was already checked equal
        // to it.
        if (eventId(pubkey, createdAt, KIND, tags, e.getString("content")) != eventId) return null
        return Subject(eventId, pubkey, sig)
    }

    fun end(text: String): End? =
        runCatching {
            val a = JSONArray(text)
            // EOSE and CLOSED both need a subscription id at index 1. Without it the frame yields
            // null.
            when (a.getString(0)) {
                "EOSE" -> End(a.getString(1), true)
                "CLOSED" -> End(a.getString(1), false)
                else -> null
            }
        }.getOrNull()

    /** "EOSE" (complete), or "CLOSED". */
    class End(
        val subId: String,
        val complete: Boolean,
    )

    /**
     * The first 128 bits of SHA-256 over the packet's timestamp and cipher, as hex.
     */
    fun digest(p: Packet): String {
        val h = MessageDigest.getInstance("SHA-256")
        // The timestamp goes in as 8 big-endian bytes, then the cipher. Keeping 16 of the 32
        // digest bytes gives 32 hex characters.
        h.update(ByteBuffer.allocate(8).putLong(p.ts).array())
        h.update(p.cipher)
        return hex(h.digest().copyOf(16))
    }

    /**
     * Is a refusal reason a request to slow down, judged by its prefix only.
     */
    fun isThrottle(reason: String): Boolean {
        val r = reason.lowercase()
        // Only the start of the lowercased reason is compared. For example, "rate-limited: slow
        // down" matches, but "you are rate limited" does not.
        return listOf("rate", "banned", "blocked").any { r.startsWith(it) }
    }

    /**
     * NIP-56 report of [eventId] by [eventPubkey], signed with [secret].
     */
    fun report(
        eventId: String,
        eventPubkey: String,
        secret: ByteArray,
        now: Long = System.currentTimeMillis() / 1000,
    ): JSONObject {
        val pubkey = hex(Schnorr.publicKey(secret))
        val tags = listOf(listOf("e", eventId, "other"), listOf("p", eventPubkey))
        val content = ""
        // 1984 is the NIP-56 report kind. The content stays empty, and the "other" tag gives the
        // report type.
        val id = eventId(pubkey, now, 1984, tags, content)
        return JSONObject()
            .put("id", id)
            .put("pubkey", pubkey)
            .put("created_at", now)
            .put("kind", 1984)
            .put("tags", JSONArray(tags.map { JSONArray(it) }))
            .put("content", content)
            .put("sig", hex(Schnorr.sign(secret, unhex(id))))
    }

    /**
     * REQ for our events whose `x` tag is any of [packetIds].
     */
    fun have(
        subId: String,
        packetIds: Collection<String>,
    ): String =
        JSONArray()
            .put("REQ")
            .put(subId)
            .put(
                JSONObject()
                    .put("kinds", JSONArray().put(KIND))
                    .put("#x", JSONArray(packetIds))
                    .put("limit", packetIds.size),
            ).toString()

    /**
     * Subscription id and non-negative created_at of an inbound "EVENT", or null.
     */
    fun dated(text: String): Dated? =
        runCatching {
            val a = JSONArray(text)
            if (a.getString(0) != "EVENT" || a.length() < 3) return null
            val subId = a.getString(1)
            // Unlike received, a negative created_at is raised to 0 here rather than dropping the
            // frame.
            val createdAt = a.getJSONObject(2).optLong("created_at").coerceAtLeast(0L)
            Dated(subId, createdAt)
        }.getOrNull()

    /** An event's subscription id and reported timestamp. */
    class Dated(
        val subId: String,
        val createdAt: Long,
    )
}
