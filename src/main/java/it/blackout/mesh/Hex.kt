/*
 * Turns bytes into lowercase hex, two characters per byte, and back again; for example, the byte
 * 0xA7 encodes as "a7".
 */
package it.blackout.mesh

object Hex {
    private const val DIGITS = "0123456789abcdef"

    fun encode(b: ByteArray): String {
        val out = CharArray(b.size * 2)
        for (i in b.indices) {
            val v = b[i].toInt() and 0xff
            out[i * 2] = DIGITS[v ushr 4]
            out[i * 2 + 1] = DIGITS[v and 0x0f]
        }
        return String(out)
    }

    /**
     * Reads each pair of digits in either case; with an odd length the last character is dropped,
     * because the length is halved down.
     */
    fun decode(s: String): ByteArray {
        val b = ByteArray(s.length / 2)
        for (i in b.indices) {
            val hi = Character.digit(s[i * 2], 16)
            val lo = Character.digit(s[i * 2 + 1], 16)
            b[i] = ((hi shl 4) or lo).toByte()
        }
        return b
    }
}
