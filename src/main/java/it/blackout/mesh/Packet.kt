/*
 * Serializes a packet as a fixed 18-byte header (magic byte, 8-byte id parsed from hex, timestamp,
 * ttl) followed by the cipher bytes, and parses it back with size, magic and ttl checks. Helpers
 * make random ids, optionally with a 16-bit mailbox in the first four hex chars, and compute
 * padding lengths.
 */
package it.blackout.mesh

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.SecureRandom

/** Binary wire packet. */
class Packet(
    val id: String,        // 16 hex chars (8 bytes)
    val ts: Long,
    val ttl: Int,
    val cipher: ByteArray,
) {
    fun encode(): ByteArray {
        val bos = ByteArrayOutputStream()
        val d = DataOutputStream(bos)
        d.writeByte(MAGIC)
        // id must be exactly 16 hex chars for the header to be 8 bytes.
        d.write(id.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        d.writeLong(ts)
        d.writeByte(ttl)
        d.write(cipher)
        return bos.toByteArray()
    }

    /**
     * The copy shares the same cipher array.
     */
    fun withTtl(t: Int) = Packet(id, ts, t, cipher)

    companion object {
        private const val MAGIC = 0xB3
        const val OVERHEAD = 110
        const val MAX_CIPHER = 16000
        private const val HEADER = 1 + 8 + 8 + 1 // magic, id, ts, ttl

        /** Fixed pad targets. */
        val SIZES = intArrayOf(163, 233, 512, 1024, 2048, 4096, 8192, 16018)

        // Examples: SIZE with size 200 gives 233 − 200 = 33; FULL with size 100 gives 16018 − 100
        // = 15918; a size past every target gives 0.
        fun padding(size: Int, pad: Pad): Int = when (pad) {
            Pad.NONE -> 0
            Pad.FULL -> maxOf(0, MAX_CIPHER + HEADER - size)
            Pad.SIZE -> (SIZES.firstOrNull { it >= size } ?: size) - size
        }

        fun newId(): String {
            val a = ByteArray(8)
            SecureRandom().nextBytes(a)
            return a.joinToString("") { "%02x".format(it) }
        }

        /** 16-hex packet ID whose first 4 hex chars are a fixed 16-bit mailbox
         *  (not random). */
        fun newId(mailbox: Int): String {
            // Only the low 16 bits are used, e.g. 0x12345 becomes "2345".
            val tag = "%04x".format(mailbox and 0xFFFF)
            return tag + newId().drop(4)
        }

        fun mailbox(id: String): Int = id.substring(0, 4).toInt(16)

        fun decode(raw: ByteArray): Packet? {
            // A packet with an empty cipher, or larger than 16018 bytes, is rejected.
            if (raw.size <= HEADER || raw.size > HEADER + MAX_CIPHER || raw[0] != MAGIC.toByte()) return null
            return try {
                val d = DataInputStream(ByteArrayInputStream(raw, 1, raw.size - 1))
                val id = ByteArray(8).also { d.readFully(it) }.joinToString("") { "%02x".format(it) }
                val ts = d.readLong()
                val ttl = d.readUnsignedByte()
                // ttl values above 64 are refused.
                if (ttl > 64) return null
                Packet(id, ts, ttl, raw.copyOfRange(HEADER, raw.size))
            } catch (_: Exception) {
                null
            }
        }
    }
}
