package it.blackout.mesh

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * A group key rotation packet, or a removal when [removal] is set. [answers]
 * is the hex id carried by a removal (zeros on the wire when absent);
 * [parts] maps each member to its sealed box. Large groups split the parts
 * across several packets that all restate the full [members] roster.
 */
class Rekey(
    val epoch: Long,
    val made: Long,
    val maker: ByteArray,
    val admins: List<String>,
    val answers: String?,
    /** Sealed envelopes by member, one inbound packet's worth. */
    val parts: List<Pair<String, ByteArray>>,
    val removal: Boolean = false,
    /** The epoch's FULL member roster (mixed packets all restate it). */
    val members: List<String> = parts.map { it.first },
) {
    // Layout: tag, epoch, made, maker, admin count (1 byte), admin ids, answers id, member roster,
    // then the parts, each an id, a 2-byte length and the box.
    fun encode(): ByteArray {
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        // The tag alone tells decode whether this is a removal.
        d.writeByte(if (removal) REMOVAL.toInt() else TYPE.toInt())
        d.writeLong(epoch)
        d.writeLong(made)
        d.write(maker)
        // Written as one byte; decode rejects counts above 100.
        d.writeByte(admins.size)
        admins.forEach { d.write(hex(it)) }
        d.write(answers?.let { hex(it) } ?: ByteArray(8))
        d.writeShort(members.size)
        members.forEach { d.write(hex(it)) }
        d.writeShort(parts.size)
        for ((member, box) in parts) {
            d.write(hex(member))
            // The length prefix lets decode read each box back exactly, up to 65535 bytes.
            d.writeShort(box.size)
            d.write(box)
        }
        return out.toByteArray()
    }

    companion object {
        const val TYPE: Byte = 6
        const val REMOVAL: Byte = 7

        /** Most parts a single packet carries. */
        const val PARTS_PER_PACKET = 10

        private const val MAX_CODE = 200 // longest code a removal box may carry, in bytes

        private const val HEX = "0123456789abcdef"

        /**
         * Parts packets needed to cover [n] members: one up to 10,
         * three up to 30, otherwise 10.
         */
        fun packets(n: Int): Int = when {
            // Example: 10 members need 1 packet, 25 need 3, 31 or more need 10.
            n <= PARTS_PER_PACKET -> 1
            n <= 3 * PARTS_PER_PACKET -> 3
            else -> PARTS_PER_PACKET
        }

        /** The [i]:th list holds the items a `packets(n)`-way round-robin
         * split assigns to packet i. */
        fun <T> split(items: List<T>): List<List<T>> =
            List(packets(items.size)) { i -> items.filterIndexed { index, _ -> index % packets(items.size) == i } }

        fun hex(id: String): ByteArray {
            val bytes = id.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            // Only 8- or 16-byte ids are accepted; for example, 16 hex chars give 8 bytes. Non-hex
            // input throws.
            require(bytes.size == 8 || bytes.size == 16)
            return bytes
        }

        private fun str(b: ByteArray) = buildString {
            // Lowercase, two chars per byte, so lowercase ids round-trip through hex().
            for (v in b) { val i = v.toInt() and 0xff; append(HEX[i ushr 4]).append(HEX[i and 15]) }
        }

        /**
         * Short or malformed input ends in an exception or a failed require, and either yields
         * null.
         */
        fun decode(bytes: ByteArray): Rekey? = runCatching {
            val d = DataInputStream(ByteArrayInputStream(bytes))
            val tag = d.readByte()
            if (tag != TYPE && tag != REMOVAL) return null
            val epoch = d.readLong(); val made = d.readLong()
            // The maker field is always 33 bytes.
            val maker = ByteArray(33).also(d::readFully)
            // Counts are checked before allocating, so a hostile count cannot force a huge list.
            val admins = List(d.readUnsignedByte().also { require(it <= 100) }) { ByteArray(8).also(d::readFully).let(::str) }
            val ack = ByteArray(8).also(d::readFully).let(::str).takeIf { it != "0000000000000000" }
            val members = List(d.readUnsignedShort().also { require(it <= Keyring.MAX_MEMBERS) }) { ByteArray(8).also(d::readFully).let(::str) }
            // A single packet never decodes with more than PARTS_PER_PACKET parts.
            val parts = List(d.readUnsignedShort().also { require(it <= PARTS_PER_PACKET) }) {
                val member = ByteArray(8).also(d::readFully).let(::str)
                member to ByteArray(d.readUnsignedShort()).also(d::readFully)
            }
            // Trailing bytes are rejected, and a removal must carry an answers id.
            require(d.available() == 0 && (tag == TYPE || ack != null))
            // Example: 12 members split 3 ways into [m0,m3,m6,m9], [m1,m4,m7,m10], [m2,m5,m8,m11].
            // Parts [m0,m3,m6,m9] pass, while [m0,m3] or a reordering fail.
            require(whole(members, parts.map { it.first })) // one packet, whole parts
            Rekey(epoch, made, maker, admins, ack, parts, tag == REMOVAL, members)
        }.getOrNull()

        /** True when [parts] is exactly one packet's share of [members]
         * under [split]. */
        fun whole(members: List<String>, parts: List<String>): Boolean =
            split(members).any { it == parts }

        /** The sealed Rekey plaintext: the secret followed by the optional code. */
        fun box(secret: ByteArray, code: String?): ByteArray =
            secret + (code?.toByteArray(Charsets.UTF_8) ?: ByteArray(0))

        /** Inverse of [box]: a valid box carries EXACTLY 32 bytes on a
         * rotation, and on a removal 32 bytes followed by a generated code
         * of at most [MAX_CODE] bytes; anything else is rejected. */
        fun unbox(plain: ByteArray, removal: Boolean): Pair<ByteArray, String?>? {
            // A rotation box must be exactly 32 bytes, and a removal box 33 to 232 bytes.
            if (plain.size < 32 || plain.size > 32 + MAX_CODE || (plain.size > 32) != removal) return null
            if (!removal) return plain.copyOf(32) to null
            // The fresh decoder reports malformed UTF-8 as an exception, which becomes null.
            val code = runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(plain, 32, plain.size - 32)).toString() }.getOrNull()
                ?: return null
            // Only codes that Invite.isGeneratedCode accepts are returned.
            if (!Invite.isGeneratedCode(code)) return null
            return plain.copyOf(32) to code
        }

        /** The info string for [groupId]'s rotation seals. */
        fun info(groupId: String): ByteArray =
            "darkproof-rekey-v1".toByteArray(Charsets.UTF_8) + hex(groupId)

        /** The AAD bound into a part's box: packet id + member hashes. */
        fun aad(packetId: String, member: String): ByteArray = hex(packetId) + hex(member)
    }
}
