package it.blackout.mesh

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * One epoch's per-sender message keys, each sender's derived from its own [SenderTree].
 * [outer] is a separate key derived from the same epoch secret.
 */
class MessageKeys(
    /** Member ids, indexed by sender. */
    val members: List<String>,
    private val trees: List<SenderTree>,
    private var next: Int = 0,
) {
    /** The sender index of [member], or -1 if it is not a member. */
    @Synchronized
    fun index(member: String): Int = members.indexOf(member)

    /** The message key for counter [n] of [sender], derived on the fly, or null if there is none. */
    @Synchronized
    fun key(sender: Int, n: Int): ByteArray? {
        // Null when sender is out of range or its tree yields no key for n.
        val leaf = trees.getOrNull(sender)?.key(n) ?: return null
        return hmac(leaf, "darkproof-message-v1".toByteArray())
    }

    /** Drops the key for counter [n] of [sender]. */
    @Synchronized
    fun forget(sender: Int, n: Int) {
        trees.getOrNull(sender)?.forget(n)
    }

    /** Allocate the next counter, or null once all 65536 are spent. */
    @Synchronized
    fun takeNext(): Int? {
        // Counters run 0 to 65535; after that this keeps returning null.
        if (next >= SenderTree.LEAVES) return null
        val n = next
        next = n + 1
        return n
    }

    @Synchronized
    @Throws(IOException::class)
    fun encode(): ByteArray {
        val out = ByteArrayOutputStream()
        val w = DataOutputStream(out)
        // Layout: next, the member count, 8 bytes per member, then each tree in member order.
        w.writeInt(next)
        // Written as 16 bits, so the member count must stay at or below 65535.
        w.writeShort(members.size)
        for (m in members) w.write(Rekey.hex(m))
        for (t in trees) t.write(w)
        return out.toByteArray()
    }

    companion object {
        internal fun hmac(key: ByteArray, msg: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(msg)

        /** A separate key derived from the epoch secret. */
        fun outer(secret: ByteArray): ByteArray = GroupCrypto.hkdf(secret, "darkproof-epoch-outer-v1")

        /** Build the per-sender keys for [members], all from [secret]. */
        fun of(secret: ByteArray, members: List<String>): MessageKeys {
            // Each tree is seeded from the secret and that member's id, so no two members share a
            // chain.
            val trees = members.map { m ->
                SenderTree(hmac(secret, "darkproof-tree-v1".toByteArray() + Rekey.hex(m)))
            }
            return MessageKeys(members, trees)
        }

        /**
         * Short or malformed input yields null instead of throwing.
         */
        fun decode(b: ByteArray): MessageKeys? = runCatching {
            val r = DataInputStream(ByteArrayInputStream(b))
            val next = r.readInt()
            val n = r.readUnsignedShort()
            // Each member is read back as 8 bytes written as 16 lowercase hex characters.
            val members = List(n) { ByteArray(8).also { bytes -> r.readFully(bytes) }.joinToString("") { "%02x".format(it) } }
            val trees = List(n) { SenderTree.read(r) }
            MessageKeys(members, trees, next)
        }.getOrNull()
    }
}
