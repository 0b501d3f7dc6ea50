/*
 * Converts P-256 public keys between JCA objects and 33-byte compressed or 65-byte uncompressed
 * encodings, derives identifiers from encoded keys by SHA-256, and signs and verifies with fixed
 * 64-byte r||s signatures. Decoders check the point against y² = x³ − 3x + B mod P before
 * KeyFactory builds the key, and return null on bad input. sign hashes the message itself, but
 * verify takes a ready digest, so a signature from sign(k, m) checks with verify(pub, sha256(m),
 * sig). The lazily built params object is shared by every key constructor here.
 */
package it.blackout.mesh

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPrivateKeySpec
import java.security.spec.ECPublicKeySpec

/**
 * Contact-card key utilities: P-256 compressed (33B) and uncompressed (65B)
 * points, the "person emoji" digest, and ECDSA-P256 signatures as 64B raw r||s.
 */
object P256 {
    private val P = BigInteger("ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16)
    private val B = BigInteger("5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16)
    private val params: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }

    /**
     * Parts are fed back to back with no length framing, so ("ab","c") and ("a","bc") give the
     * same digest.
     */
    internal fun sha256(vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        for (p in parts) md.update(p)
        return md.digest()
    }

    /**
     * toByteArray is minimal two's complement, so a value with its top bit set comes back as 33
     * bytes with a leading 0x00 sign byte; only the low 32 bytes are kept, and shorter values are
     * left-padded with zeros.
     */
    internal fun bytes32(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return when {
            b.size >= 32 -> b.copyOfRange(b.size - 32, b.size)
            else -> ByteArray(32 - b.size) + b
        }
    }

    /** 33-byte compressed point (0x02/0x03 || X). */
    fun compress(k: PublicKey): ByteArray {
        // Throws ClassCastException for a key that is not an ECPublicKey.
        val w = (k as ECPublicKey).w
        val prefix = byteArrayOf(if (w.affineY.testBit(0)) 0x03 else 0x02)
        return prefix + bytes32(w.affineX)
    }

    /** 33-byte compressed point → PublicKey, or null if malformed/off-curve. */
    fun decompress(c: ByteArray): PublicKey? {
        if (c.size != 33 || (c[0] != 0x02.toByte() && c[0] != 0x03.toByte())) return null
        val x = BigInteger(1, c.copyOfRange(1, 33))
        // x must already be reduced mod P, or one point would have two encodings.
        if (x >= P) return null
        val rhs = x.pow(3).subtract(x.multiply(BigInteger.valueOf(3))).add(B).mod(P)
        // If rhs is not a square this candidate is wrong, which the next line detects.
        val y0 = rhs.modPow(P.add(BigInteger.ONE).shiftRight(2), P) // P ≡ 3 mod 4
        if (y0.multiply(y0).mod(P) != rhs) return null
        // P is odd, so P − y0 has the opposite parity to y0; e.g. an even y0 with prefix 0x03 is
        // replaced by P − y0.
        val y = if (y0.testBit(0) != (c[0] == 0x03.toByte())) P.subtract(y0) else y0
        // Any provider rejection becomes null, like the checks above.
        return try {
            KeyFactory.getInstance("EC")
                .generatePublic(ECPublicKeySpec(ECPoint(x, y), params))
        } catch (_: Throwable) {
            null
        }
    }

    // Uncompressed point (04||X||Y).
    private fun onCurve(x: BigInteger, y: BigInteger): Boolean {
        // Both coordinates must be below P before the curve equation is tested.
        if (x >= P || y >= P) return false
        val lhs = y.multiply(y).mod(P)
        val rhs = x.pow(3).subtract(x.multiply(BigInteger.valueOf(3))).add(B).mod(P)
        return lhs == rhs
    }

    fun uncompressed(k: PublicKey): ByteArray {
        val w = (k as ECPublicKey).w
        return byteArrayOf(0x04) + bytes32(w.affineX) + bytes32(w.affineY)
    }

    fun fromUncompressed(u: ByteArray): PublicKey? {
        // Only the 0x04 uncompressed form is accepted here.
        if (u.size != 65 || u[0] != 0x04.toByte()) return null
        val x = BigInteger(1, u.copyOfRange(1, 33))
        val y = BigInteger(1, u.copyOfRange(33, 65))
        if (!onCurve(x, y)) return null
        return try {
            KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(ECPoint(x, y), params))
        } catch (_: Throwable) {
            null
        }
    }

    /** Restore an ECC PrivateKey from a raw 32-byte big-endian scalar. */
    fun privateKey(scalar: ByteArray): PrivateKey =
        KeyFactory.getInstance("EC")
            .generatePrivate(ECPrivateKeySpec(BigInteger(1, scalar), params))

    /** First 8 bytes (16 hex chars) of sha256(pub) — memberId. */
    fun memberId(pub: ByteArray): String = sha256(pub).copyOf(8).joinToString("") { "%02x".format(it) }

    /** "person emoji": 16 big-endian 6-bit slices of
     *  sha256("darkproof-person-emoji-v1" || pub), i.e. its first 12 bytes. */
    fun emoji(pub: ByteArray): List<Int> {
        val d = sha256("darkproof-person-emoji-v1".toByteArray(Charsets.UTF_8), pub)
        // Each slice reads a 16-bit window from two bytes and shifts out the rest; e.g. i = 1
        // starts at bit 6, reads bytes 0 and 1, shifts right by 10 − 6 = 4 and masks 6 bits; i =
        // 15 reads bytes 11 and 12.
        return List(16) { i ->
            val bit = i * 6
            ((((d[bit / 8].toInt() and 0xFF) shl 8) or (d[bit / 8 + 1].toInt() and 0xFF))
                shr (10 - bit % 8)) and 0x3F
        }
    }

    /** A fresh P-256 keypair. */
    fun newKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** ECDSA-P256 over sha256(msg) — 64-byte raw r||s. */
    fun sign(key: PrivateKey, msg: ByteArray): ByteArray {
        // The provider hashes msg with SHA-256 here, unlike verify.
        val s = Signature.getInstance("SHA256withECDSA").apply { initSign(key); update(msg) }
        // The JCA returns DER, which is turned into fixed 32+32 bytes.
        return fromDer(s.sign())
    }

    /** Verify a signature over a precomputed digest — accepts only 64-byte raw r||s. */
    fun verify(key: PublicKey, digest: ByteArray, raw: ByteArray): Boolean {
        if (raw.size != 64) return false
        return try {
            // NONEwithECDSA uses digest as given, so the caller must have hashed the message
            // already.
            Signature.getInstance("NONEwithECDSA").apply { initVerify(key); update(digest) }
                .verify(toDer(raw))
        } catch (_: Throwable) {
            false
        }
    }

    // raw r||s <-> DER SEQUENCE{INTEGER,INTEGER} (canonical, strict JCA)
    private fun toDerInt(v: ByteArray): ByteArray {
        // Leading zeros are stripped; an all-zero half encodes as a single 0x00, and a 0x00 is
        // prepended when the high bit is set so the INTEGER stays positive.
        var x = v.dropWhile { it == 0.toByte() }.toByteArray()
        if (x.isEmpty()) x = byteArrayOf(0)
        if (x[0].toInt() < 0) x = byteArrayOf(0) + x
        return byteArrayOf(0x02, x.size.toByte()) + x
    }

    private fun toDer(raw: ByteArray): ByteArray {
        val body = toDerInt(raw.copyOfRange(0, 32)) + toDerInt(raw.copyOfRange(32, 64))
        // Each INTEGER is at most 35 bytes, so the body is at most 70 and the one-byte length is
        // enough.
        return byteArrayOf(0x30, body.size.toByte()) + body
    }

    private fun fromDer(der: ByteArray): ByteArray {
        var p = 2 // 0x30 len; assumes short-form (always for P-256)
        fun next(): ByteArray {
            // Throws IllegalArgumentException if the tag is not INTEGER.
            require(der[p] == 0x02.toByte())
            val l = der[p + 1].toInt()
            val v = der.copyOfRange(p + 2, p + 2 + l)
            p += 2 + l
            // bytes32 drops a DER sign byte or left-pads a short value to 32 bytes.
            return bytes32(BigInteger(1, v))
        }
        return next() + next()
    }
}
