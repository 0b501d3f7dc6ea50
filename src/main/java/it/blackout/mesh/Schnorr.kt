package it.blackout.mesh

import java.math.BigInteger
import java.security.SecureRandom
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.math.ec.ECPoint

/** BIP-340 Schnorr signatures on secp256k1, as Nostr uses them: 32-byte x-only public keys,
 *  64-byte signatures. */
object Schnorr {
    private val curve = CustomNamedCurves.getByName("secp256k1")
    private val n: BigInteger = curve.n
    private val g: ECPoint = curve.g
    private val rnd = SecureRandom()

    private fun int(b: ByteArray) = BigInteger(1, b)

    private fun tagged(tag: String, vararg parts: ByteArray): ByteArray {
        val t = P256.sha256(tag.toByteArray())
        return P256.sha256(t, t, *parts)
    }

    private fun x(p: ECPoint) = p.normalize().affineXCoord.encoded
    private fun evenY(p: ECPoint) = !p.normalize().affineYCoord.testBitZero()

    /** A fresh secret key: 32 bytes in [1, n). */
    fun newSecret(): ByteArray {
        while (true) {
            val b = ByteArray(32).also { rnd.nextBytes(it) }
            if (int(b).signum() > 0 && int(b) < n) return b
        }
    }

    /** The x-only public key of [secret]. */
    fun publicKey(secret: ByteArray): ByteArray = x(g.multiply(int(secret)))

    /** Signs [msg] with [secret]; [aux] is the auxiliary randomness. */
    fun sign(secret: ByteArray, msg: ByteArray, aux: ByteArray = ByteArray(32).also { rnd.nextBytes(it) }): ByteArray {
        val d0 = int(secret)
        require(d0.signum() > 0 && d0 < n) { "secret out of range" }
        val p = g.multiply(d0)
        val d = if (evenY(p)) d0 else n - d0
        val t = P256.bytes32(d).zip(tagged("BIP0340/aux", aux)) { a, b -> (a.toInt() xor b.toInt()).toByte() }.toByteArray()
        val k0 = int(tagged("BIP0340/nonce", t, x(p), msg)).mod(n)
        check(k0.signum() != 0)
        val r = g.multiply(k0)
        val k = if (evenY(r)) k0 else n - k0
        val e = int(tagged("BIP0340/challenge", x(r), x(p), msg)).mod(n)
        return x(r) + P256.bytes32(k.add(e.multiply(d)).mod(n))
    }

    /** Whether [sig] is a valid signature of [msg] by [pub]. */
    fun verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean {
        if (pub.size != 32 || sig.size != 64) return false
        // The point with this x and an even y; an x that is off the curve fails to decode.
        val p = runCatching { curve.curve.decodePoint(byteArrayOf(2) + pub) }.getOrNull() ?: return false
        val r = int(sig.copyOf(32))
        val s = int(sig.copyOfRange(32, 64))
        if (r >= curve.curve.field.characteristic || s >= n) return false
        val e = int(tagged("BIP0340/challenge", sig.copyOf(32), pub, msg)).mod(n)
        val rr = g.multiply(s).add(p.multiply(n - e)).normalize()
        return !rr.isInfinity && evenY(rr) && rr.affineXCoord.toBigInteger() == r
    }
}
