package it.blackout.mesh

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** A group's symmetric keys: AES-GCM sealing and opening of signed message frames, plus the
 *  keys and identifiers derived from the group key. */
class GroupCrypto private constructor(private val keyBytes: ByteArray, mailbox: Int?) {

    /** Derives the group key from a code with scrypt (N=32768, r=8). */
    constructor(code: String) : this(deriveKey(code), null)

    /**
     * Keys derived through receipts, intros and rekeys pass this value on, so they share the
     * parent's mailbox.
     */
    val mailbox: Int = mailbox ?: deriveMailbox(keyBytes)
    private val key = SecretKeySpec(keyBytes, "AES")
    private val rnd = SecureRandom()

    /** The receipt-signing key, derived from the group key. */
    fun receipts(): GroupCrypto = GroupCrypto(deriveReceiptKey(keyBytes), mailbox)

    /** The intro-signing key, derived from the group key. */
    fun intros(): GroupCrypto = GroupCrypto(deriveIntroKey(keyBytes), mailbox)

    /** The rekey-signing key: a key only someone who holds the group can derive. */
    fun rekeys(): GroupCrypto = GroupCrypto(hkdf(keyBytes, "darkproof-rekey-v1"), mailbox)

    /** The group's identifier, derived from the key and never the code, so posting it
     *  does not let an observer join anything. */
    fun groupId(): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
        return mac.doFinal("darkproof-group-id-v1".toByteArray()).copyOf(16).joinToString("") { "%02x".format(it) }
    }

    /** Per-group context mixed into every signed body; its first 16 bytes in hex are the tag. */
    private val context: ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(keyBytes, "HmacSHA256"))
        doFinal("darkproof-sig-context-v1".toByteArray())
    }
    val tag: String = context.copyOf(16).joinToString("") { "%02x".format(it) }

    fun signed(id: String, ts: Long, body: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("darkproof-sig-v1".toByteArray())
        out.write(context)
        // The id must be even-length hex, or toInt throws. openAt and openWith turn that into
        // null, but seal lets it propagate.
        out.write(id.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        DataOutputStream(out).writeLong(ts)
        out.write(body)
        return out.toByteArray()
    }

    /** Undoes [hideTime]. */
    private fun realTime(wire: Long, cipher: ByteArray): Long =
        (wire and (TIME_WINDOW - 1).inv()) + TIME_WINDOW + ((wire and (TIME_WINDOW - 1)) xor timeMask(cipher))

    fun signedWith(index: Int, counter: Int, id: String, ts: Long, body: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        out.write("darkproof-sig-mk-v1".toByteArray())
        out.write(context)
        out.write(id.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        DataOutputStream(out).writeLong(ts)
        out.write(header(index, counter))
        out.write(body)
        return out.toByteArray()
    }

    /**
     * Keeps only the low 8 bits of index and the low 16 bits of counter. For example, index 3 and
     * counter 0x1234 give 03 12 34.
     */
    private fun header(index: Int, counter: Int): ByteArray =
        byteArrayOf(index.toByte(), (counter ushr 8).toByte(), counter.toByte())

    /** Signs the padded fields, then encrypts signature and fields under the group key. */
    fun seal(id: String, ts: Long, sender: String, name: String, text: String, photo: ByteArray? = null, extra: ByteArray? = null, iv: ByteArray = ByteArray(12).also { rnd.nextBytes(it) }, pad: Pad = Pad.SIZE, about: About? = null, voice: ByteArray? = null, fifth: ByteArray? = null, sign: (ByteArray) -> ByteArray): ByteArray {
        val body = fields(sender, name, text, photo, extra, about, voice, fifth)
        val inner = body + ByteArray(Packet.padding(body.size + Packet.OVERHEAD, pad))
        val sig = sign(signed(id, ts, inner))
        // parsed splits the frame at byte 64, so any other length would misalign the fields.
        require(sig.size == 64) { "signature must be r ‖ s" }
        // The ciphertext's own AAD is just the claimed id and ts.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv)); cipher.updateAAD("$id|$ts".toByteArray())
        val rest = cipher.doFinal(sig + inner)
        // The layout is a 12-byte IV, then the ciphertext with its 16-byte tag, which is where
        // openAt reads the IV.
        return iv + rest
    }

    private fun headerMask(iv: ByteArray): ByteArray =
        MessageKeys.hmac(keyBytes, "darkproof-header-v1".toByteArray() + iv)

    /** The leaf index and counter hidden after the IV of a message-key packet. */
    fun header(p: Packet): Pair<Int, Int>? {
        // 31 is the smallest packet that can hold anything: a 12-byte IV, a 3-byte masked header
        // and a 16-byte GCM tag.
        if (p.cipher.size < 31) return null
        // The mask depends only on the group key and the IV, so the header can be read before the
        // message key is known.
        val mask = headerMask(p.cipher.copyOf(12))
        val index = (p.cipher[12].toInt() xor mask[0].toInt()) and 0xFF
        val high = ((p.cipher[13].toInt() xor mask[1].toInt()) and 0xFF) shl 8
        return index to (((p.cipher[14].toInt() xor mask[2].toInt()) and 0xFF) or high)
    }

    /** Like [seal], but under a message key, with the masked header after the IV. */
    fun sealWith(mk: ByteArray, index: Int, counter: Int, id: String, ts: Long, sender: String, name: String, text: String, photo: ByteArray? = null, iv: ByteArray = ByteArray(12).also { rnd.nextBytes(it) }, pad: Pad = Pad.SIZE, about: About? = null, voice: ByteArray? = null, fifth: ByteArray? = null, sign: (ByteArray) -> ByteArray): ByteArray {
        val body = fields(sender, name, text, photo, null, about, voice, fifth)
        // This is 3 more than seal's 110, which matches the 3-byte header.
        val inner = body + ByteArray(Packet.padding(body.size + 113, pad))
        val sig = sign(signedWith(index, counter, id, ts, inner))
        require(sig.size == 64) { "signature must be r ‖ s" }
        val head = header(index, counter)
        val mask = headerMask(iv)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(mk, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD("$id|$ts".toByteArray() + head)
        val lead = iv + byteArrayOf(
            (head[0].toInt() xor mask[0].toInt()).toByte(),
            (head[1].toInt() xor mask[1].toInt()).toByte(),
            (head[2].toInt() xor mask[2].toInt()).toByte()
        )
        val rest = cipher.doFinal(sig + inner)
        return lead + rest
    }

    fun openWith(mk: ByteArray, index: Int, counter: Int, p: Packet, at: Long? = null): Opened? = try {
        // The ts must equal the one that was sealed, because it is part of the AAD.
        val ts = at ?: realTime(p.ts, p.cipher)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(mk, "AES"), GCMParameterSpec(128, p.cipher, 0, 12))
        // The clear header is bound here, so a packet opens only with the index and counter it was
        // sealed with.
        cipher.updateAAD("${p.id}|$ts".toByteArray() + header(index, counter))
        // Skips the 12-byte IV and the 3-byte masked header that sealWith put in front.
        val plain = cipher.doFinal(p.cipher, 15, p.cipher.size - 15)
        parsed(p.id, ts, plain) { body -> signedWith(index, counter, p.id, ts, body) }
    } catch (e: Exception) {
        null
    }

    /** Splits a decrypted frame into its 64-byte signature and fields; null if malformed. */
    private fun parsed(id: String, ts: Long, plain: ByteArray, covered: (ByteArray) -> ByteArray = { signed(id, ts, it) }): Opened? = try {
        // 70 is the 64-byte signature plus the three 2-byte length prefixes of sender, name and
        // text.
        if (plain.size < 70) null else {
            val body = plain.copyOfRange(64, plain.size)
            val input = DataInputStream(ByteArrayInputStream(body))
            val sender = input.getStr()
            val name = input.getStr()
            val said = input.getBytes()
            // The fourth and fifth fields are optional. A broken one reads as absent instead of
            // dropping the whole message.
            val fourth = if (input.available() >= 2) runCatching { input.getBytes() }.getOrNull() else null
            val extra = fourth?.takeIf { it.isNotEmpty() }
            // Tag byte 1 marks a photo. The 14000-byte cap matches the limit in fields.
            val photo = extra
                ?.takeIf { it.size > 1 && it[0] == Photo.JPEG && it.size - 1 <= Photo.MAX_BYTES }
                ?.copyOfRange(1, extra.size)
            val voice = Voice.of(extra, said)
            val fifth = if (fourth != null && input.available() >= 2) runCatching { input.getBytes() }.getOrNull() else null
            val about = About.read(fifth, said)
            val notice = Notice.read(fifth, ts)
            val finder = FinderNote.read(fifth, said)
            val text = String(said, Charsets.UTF_8)
            // The displayed text may be rewritten here. The raw text is kept apart and passed on
            // as said.
            val shown = if (notice is Notice.Clock) QuietClock.shown(text, notice.deadline, ts) else text
            val message = Message(id, ts, sender, name, shown, photo = photo, about = about, voice = voice, notice = notice, finder = finder)
            val signature = plain.copyOf(64)
            // Hashes the same bytes the signature covers, padding included.
            val digest = MessageDigest.getInstance("SHA-256").digest(covered(body))
            Opened(message, signature, digest, extra, if (about == null) null else fifth, fifth?.takeIf { it.isNotEmpty() }, text)
        }
    } catch (e: Exception) {
        null
    }

    /**
     * The low 24 bits of an HMAC keyed by the group key over the IV, cut to 20 bits. Because the
     * mask stays below TIME_WINDOW, the XOR never leaves the window. Sender and receiver get the
     * same mask from the same IV.
     */
    private fun timeMask(cipher: ByteArray): Long {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
        mac.update("darkproof-time-v1".toByteArray())
        val h = mac.doFinal(cipher.copyOf(12))
        return (((h[0].toLong() and 0xFF) shl 16) or ((h[1].toLong() and 0xFF) shl 8) or (h[2].toLong() and 0xFF)) and (TIME_WINDOW - 1)
    }

    /** Masks the low bits of the timestamp with a per-packet value and moves it back one
     *  window; [realTime] undoes it. */
    fun hideTime(ts: Long, cipher: ByteArray): Long =
        (ts and (TIME_WINDOW - 1).inv()) - TIME_WINDOW + ((ts and (TIME_WINDOW - 1)) xor timeMask(cipher))

    fun openSigned(p: Packet): Opened? {
        // Tries the unmasked time first, then the time as it came over the wire.
        openAt(p, realTime(p.ts, p.cipher))?.let { return it }
        return openAt(p, p.ts)
    }

    private fun openAt(p: Packet, ts: Long): Opened? = try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, p.cipher, 0, 12))
        cipher.updateAAD("${p.id}|$ts".toByteArray())
        parsed(p.id, ts, cipher.doFinal(p.cipher, 12, p.cipher.size - 12))
    } catch (e: Exception) {
        null
    }

    /** The opened message alone, or null if the packet does not open under this group. */
    fun open(p: Packet): Message? = openSigned(p)?.message

    /** The message plus the exact 64 bytes that signed it, the digest of what they cover,
     *  and the raw auxiliary fields. */
    class Opened(val message: Message, val signature: ByteArray, val digest: ByteArray, val extra: ByteArray?, val aboutField: ByteArray? = null, val fifth: ByteArray? = null, val said: String = message.text) {
        var leaf: Leaf? = null
        var opener: Keyring.Epoch? = null

        /** The message id plus a digest over the covered content and the signature. */
        val key: String
            get() {
                val hash = MessageDigest.getInstance("SHA-256").run {
                    update(this@Opened.digest)
                    digest(signature)
                }
                // The id plus 32 hex chars. Two copies with the same content but different
                // signatures get different keys.
                return "${message.id}:${hash.take(16).joinToString("") { "%02x".format(it) }}"
            }

        /**
         * Unlike key, this ignores the signature: the first 16 chars of the id plus 8 digest bytes
         * in hex.
         */
        val mark: String
            get() = "${message.id.take(16)}:${digest.take(8).joinToString("") { "%02x".format(it) }}"
    }

    companion object {
        const val PUBLIC_CODE = "blackout-public"
        /**
         * This must stay a power of two, because the masks use TIME_WINDOW - 1. With W = 2^20,
         * hideTime(3W + 5) gives 2W + (5 xor m), and realTime gives back 3W + 5.
         */
        const val TIME_WINDOW = 1048576L
        /** Derived keys by normalized code, so the slow scrypt runs once per code. */
        private val keys = HashMap<String, ByteArray>()

        /** Uses a 32-byte shared secret directly as the group key, without scrypt. */
        fun fromSecret(secret: ByteArray): GroupCrypto {
            require(secret.size == 32)
            // The copy means later changes to the caller's array do not alter the key.
            return GroupCrypto(secret.copyOf(), null)
        }

        fun deriveKey(code: String): ByteArray {
            // Composition must not create two keys from one code.
            val c = Normalizer.normalize(code, Normalizer.Form.NFC)
            // Hands out copies so callers cannot change the cached bytes. The lock is not held
            // while scrypt runs, so two threads may derive the same code at once. They store
            // identical bytes.
            synchronized(keys) { keys[c] }?.let { return it.copyOf() }
            // The salt is fixed, so a code always yields the same 32-byte key on every device.
            val key = Scrypt.derive(c.toByteArray(), "darkproof-group-v2".toByteArray(), 32768, 8, 1, 32)
            synchronized(keys) { keys[c] = key }
            return key.copyOf()
        }

        /**
         * The result is a 16-bit value from the first two HMAC bytes, in the range 0 to 65535.
         */
        fun deriveMailbox(groupKey: ByteArray): Int = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(groupKey, "HmacSHA256"))
            val h = doFinal("darkproof-relay-mailbox-v1".toByteArray())
            (h[0].toInt() and 0xFF shl 8) or (h[1].toInt() and 0xFF)
        }

        fun deriveReceiptKey(groupKey: ByteArray): ByteArray = Mac.getInstance("HmacSHA256").run {
            // This is the same computation as hkdf(groupKey, "darkproof-receipt-v1").
            init(SecretKeySpec(Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(ByteArray(32), "HmacSHA256")); doFinal(groupKey) }, "HmacSHA256"))
            update("darkproof-receipt-v1".toByteArray()); doFinal(byteArrayOf(1))
        }

        fun deriveIntroKey(groupKey: ByteArray): ByteArray = hkdf(groupKey, "darkproof-intro-v1")

        /** HKDF-SHA256 with an all-zero salt and a single output block. */
        internal fun hkdf(k: ByteArray, info: String): ByteArray {
            // The info is followed by the single counter byte 1, so the output is one 32-byte
            // block.
            val prk = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(ByteArray(32), "HmacSHA256")); doFinal(k) }
            return Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(prk, "HmacSHA256")); update(info.toByteArray()); doFinal(byteArrayOf(1)) }
        }

        internal fun fields(sender: String, name: String, text: String, photo: ByteArray?, extra: ByteArray?, about: About?, voice: ByteArray? = null, raw: ByteArray? = null): ByteArray {
            photo?.let { require(it.size <= Photo.MAX_BYTES) { "photo too big" } }
            // A voice note is exclusive with a photo and with the extra field.
            voice?.let {
                require(photo == null && extra == null) { "a photo or a voice note, never both" }
                require(text == Voice.TEXT && Voice.split(it) != null) { "not a voice note readers accept" }
            }
            // A reaction carries no payload and must be an accepted reaction.
            val said = text.toByteArray()
            (about as? About.Reaction)?.let { require(photo == null && extra == null && voice == null && ReactionList.accepts(said)) { "not a reaction" } }
            // The about field, when it has one, takes the place of the raw trailing field.
            val tail = about?.field ?: raw
            return ByteArrayOutputStream().also { o ->
            o.putStr(sender); o.putStr(name); o.putBytes(said)
            // Tag 1 means photo and tag 2 means voice. An empty placeholder is written when only a
            // tail exists, so the tail is always the fifth field.
            if (photo != null) o.putBytes(byteArrayOf(Photo.JPEG) + photo)
            else if (voice != null) o.putBytes(byteArrayOf(2) + voice)
            else if (extra != null) o.putBytes(extra) else if (tail != null) o.putBytes(ByteArray(0))
            if (tail != null) o.putBytes(tail)
            }.toByteArray()
        }

        private fun ByteArrayOutputStream.putStr(s: String) = putBytes(s.toByteArray())
        /**
         * A 2-byte big-endian length prefix, so one field holds at most 65535 bytes.
         */
        private fun ByteArrayOutputStream.putBytes(b: ByteArray) { require(b.size <= 0xFFFF) { "field too long" }; write(b.size ushr 8); write(b.size and 0xFF); write(b) }

        private fun DataInputStream.getStr(): String = String(getBytes(), Charsets.UTF_8)
        private fun DataInputStream.getBytes(): ByteArray = ByteArray(readUnsignedShort()).also { readFully(it) }
    }
}
