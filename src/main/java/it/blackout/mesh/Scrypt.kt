/*
 * Stretches a password into key bytes with scrypt, which makes each guess costly in both time and
 * memory. derive expands the password and salt with one-iteration PBKDF2-HMAC-SHA256 into p lanes
 * of 128·r bytes. It runs ROMix over each lane, then feeds the mixed bytes back into PBKDF2 as the
 * salt. blockMix and salsa8 work in place on int arrays that derive allocates once per call.
 * Because derive is synchronized, calls run one at a time.
 */
package it.blackout.mesh

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * scrypt key derivation: PBKDF2-HMAC-SHA256 around ROMix, which is built on
 * Salsa20/8 and BlockMix.
 */
object Scrypt {

    /** Derives [length] bytes from [password] and [salt]; [n] must be a power
     * of two above one, [r] and [p] positive. */
    @Synchronized
    fun derive(password: ByteArray, salt: ByteArray, n: Int, r: Int, p: Int, length: Int): ByteArray {
        // Since n must be a power of two, n - 1 is an all-ones mask. For example, 16384 & 16383 is
        // 0, while 12 & 11 is 8 and fails the check.
        require(n > 1 && n and (n - 1) == 0 && r > 0 && p > 0) { "bad scrypt parameters" }
        // A lane is 128·r bytes, which is 32·r little-endian ints.
        val blocks = r * 32
        val b = pbkdf2(password, salt, p * 128 * r)
        // One scratch set for the whole call: the ROMix loops allocate nothing.
        val x = IntArray(blocks)
        val y = IntArray(blocks)
        // This array holds n snapshots of the lane, so it takes 128·r·n bytes. For example, n =
        // 16384 and r = 8 gives 16 MiB.
        val v = IntArray(blocks * n)
        val last = IntArray(16)
        val salsa = IntArray(16)
        for (i in 0 until p) {
            for (k in 0 until blocks) x[k] = readLittleEndianInt(b, (i * blocks + k) * 4)
            for (k in 0 until n) {
                // The snapshot is stored before mixing, so v[k] holds the state that the k-th
                // blockMix started from.
                System.arraycopy(x, 0, v, k * blocks, blocks)
                blockMix(x, y, r, last, salsa)
            }
            for (k in 0 until n) {
                // The first word of the last 64-byte sub-block, masked with n - 1, picks which
                // snapshot to mix in. The mask also clears the sign bit, so the index is never
                // negative. For example, with n = 16384 the word 0x12345678 selects snapshot
                // 0x1678, which is 5752.
                val at = ((x[(2 * r - 1) * 16] and (n - 1)) * blocks)
                for (j in 0 until blocks) x[j] = x[j] xor v[at + j]
                blockMix(x, y, r, last, salsa)
            }
            // Back into the bytes, little-endian.
            for (k in 0 until blocks) {
                val at = (i * blocks + k) * 4
                val word = x[k]
                b[at] = word.toByte()
                b[at + 1] = (word ushr 8).toByte()
                b[at + 2] = (word ushr 16).toByte()
                b[at + 3] = (word ushr 24).toByte()
            }
        }
        // The mixed lanes replace the salt, so every output byte depends on all p lanes.
        return pbkdf2(password, b, length)
    }

    private fun readLittleEndianInt(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff) or
            ((bytes[offset + 1].toInt() and 0xff) shl 8) or
            ((bytes[offset + 2].toInt() and 0xff) shl 16) or
            ((bytes[offset + 3].toInt() and 0xff) shl 24)

    /**
     * Each 64-byte sub-block is XORed into a running state that starts as the last sub-block, then
     * passed through Salsa20/8. The result is written back into block.
     */
    private fun blockMix(block: IntArray, out: IntArray, r: Int, last: IntArray, salsa: IntArray) {
        System.arraycopy(block, (2 * r - 1) * 16, last, 0, 16)
        for (i in 0 until 2 * r) {
            for (k in 0 until 16) last[k] = last[k] xor block[i * 16 + k]
            salsa8(last, salsa)
            // Even steps fill the first half of out and odd steps fill the second half. For r = 2,
            // steps 0, 1, 2 and 3 land in slots 0, 2, 1 and 3.
            System.arraycopy(last, 0, out, (if (i % 2 == 0) i / 2 else r + i / 2) * 16, 16)
        }
        System.arraycopy(out, 0, block, 0, r * 32)
    }

    /**
     * Overwrites input with its Salsa20/8 hash. work is scratch space that the caller passes in.
     */
    private fun salsa8(input: IntArray, work: IntArray) {
        System.arraycopy(input, 0, work, 0, 16)
        var i = 0
        // Each pass is one column round and one row round, so four passes make eight rounds.
        while (i < 4) {
            work[4] = work[4] xor Integer.rotateLeft(work[0] + work[12], 7)
            work[8] = work[8] xor Integer.rotateLeft(work[4] + work[0], 9)
            work[12] = work[12] xor Integer.rotateLeft(work[8] + work[4], 13)
            work[0] = work[0] xor Integer.rotateLeft(work[12] + work[8], 18)
            work[9] = work[9] xor Integer.rotateLeft(work[5] + work[1], 7)
            work[13] = work[13] xor Integer.rotateLeft(work[9] + work[5], 9)
            work[1] = work[1] xor Integer.rotateLeft(work[13] + work[9], 13)
            work[5] = work[5] xor Integer.rotateLeft(work[1] + work[13], 18)
            work[14] = work[14] xor Integer.rotateLeft(work[10] + work[6], 7)
            work[2] = work[2] xor Integer.rotateLeft(work[14] + work[10], 9)
            work[6] = work[6] xor Integer.rotateLeft(work[2] + work[14], 13)
            work[10] = work[10] xor Integer.rotateLeft(work[6] + work[2], 18)
            work[3] = work[3] xor Integer.rotateLeft(work[15] + work[11], 7)
            work[7] = work[7] xor Integer.rotateLeft(work[3] + work[15], 9)
            work[11] = work[11] xor Integer.rotateLeft(work[7] + work[3], 13)
            work[15] = work[15] xor Integer.rotateLeft(work[11] + work[7], 18)
            work[1] = work[1] xor Integer.rotateLeft(work[0] + work[3], 7)
            work[2] = work[2] xor Integer.rotateLeft(work[1] + work[0], 9)
            work[3] = work[3] xor Integer.rotateLeft(work[2] + work[1], 13)
            work[0] = work[0] xor Integer.rotateLeft(work[3] + work[2], 18)
            work[6] = work[6] xor Integer.rotateLeft(work[5] + work[4], 7)
            work[7] = work[7] xor Integer.rotateLeft(work[6] + work[5], 9)
            work[4] = work[4] xor Integer.rotateLeft(work[7] + work[6], 13)
            work[5] = work[5] xor Integer.rotateLeft(work[4] + work[7], 18)
            work[11] = work[11] xor Integer.rotateLeft(work[10] + work[9], 7)
            work[8] = work[8] xor Integer.rotateLeft(work[11] + work[10], 9)
            work[9] = work[9] xor Integer.rotateLeft(work[8] + work[11], 13)
            work[10] = work[10] xor Integer.rotateLeft(work[9] + work[8], 18)
            work[12] = work[12] xor Integer.rotateLeft(work[15] + work[14], 7)
            work[13] = work[13] xor Integer.rotateLeft(work[12] + work[15], 9)
            work[14] = work[14] xor Integer.rotateLeft(work[13] + work[12], 13)
            work[15] = work[15] xor Integer.rotateLeft(work[14] + work[13], 18)
            i += 1
        }
        // Adding the original input back in is the feed-forward step. Without it, the rounds could
        // be run backwards.
        for (j in 0 until 16) input[j] += work[j]
    }

    /**
     * This is PBKDF2 with a single iteration: each output block is one HMAC of the salt followed
     * by the block index.
     */
    private fun pbkdf2(password: ByteArray, salt: ByteArray, length: Int): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        // PBKDF2 over an empty password is valid, but a JDK may refuse a
        // zero-length key; the derived bytes are identical either way.
        mac.init(SecretKeySpec(if (password.isEmpty()) ByteArray(1) else password, "HmacSHA256"))
        val out = ByteArray(length)
        var block = 1
        var written = 0
        while (written < length) {
            mac.update(salt)
            // The block index is written big-endian and starts at 1.
            mac.update(byteArrayOf(
                (block ushr 24).toByte(), (block ushr 16).toByte(),
                (block ushr 8).toByte(), block.toByte(),
            ))
            val u = mac.doFinal()
            // The last block may be cut short. A length of 0 skips the loop and returns an empty
            // array.
            val take = minOf(u.size, length - written)
            System.arraycopy(u, 0, out, written, take)
            // The counter moves forward by a full HMAC size even when fewer bytes were copied,
            // which ends the loop after the last block.
            written += u.size
            block++
        }
        return out
    }

}
