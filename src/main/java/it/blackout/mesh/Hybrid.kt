package it.blackout.mesh

import java.security.KeyPair
import java.security.PublicKey

/**
 * Hybrid layer: HPKE-seal with the ML-KEM-768 shared secret as the PSK, so
 * the key depends on both the ML-KEM encapsulation and the P-256 DH.
 *
 * Layout:
 *
 * `enc_shared(1088) ‖ Hpke.seal(psk = ML-KEM shared secret)`
 */
object Hybrid {
    /** enc_shared(1088) + HPKE enc (65) + GCM tag (16): anything shorter can't be valid. */
    private const val SMALLEST: Int = 1169

    /**
     * Seal [plaintext] to [to]. Returns null if the ML-KEM encapsulation
     * rejects the recipient key [pq].
     */
    fun seal(
        plaintext: ByteArray,
        to: PublicKey,
        pq: ByteArray,
        info: ByteArray,
        aad: ByteArray,
    ): ByteArray? {
        // first is the 1088-byte ML-KEM ciphertext and second is the shared secret, which becomes
        // the PSK.
        val encap = MlKem.encapsulate(pq) ?: return null
        return encap.first + Hpke.seal(plaintext, to, info, aad, psk = encap.second)
    }

    /**
     * Open. [pq] is nullable so that hybrid input without our own `pq` fails
     * cleanly: a null [pq], a too-short input, a failed decapsulation or a
     * failed AEAD all yield null.
     */
    fun open(
        sealed: ByteArray,
        recipient: KeyPair,
        pq: ByteArray?,
        info: ByteArray,
        aad: ByteArray,
    ): ByteArray? {
        // An empty plaintext seals to exactly 1169 bytes, so this is the true minimum.
        if (sealed.size < SMALLEST) return null
        // The first 1088 bytes are the ML-KEM-768 ciphertext.
        val ss = pq?.let { MlKem.decapsulate(it, sealed.copyOf(MlKem.CIPHER_SIZE)) } ?: return null
        // The PSK must be the secret that seal used, or the AEAD fails and this returns null.
        return Hpke.open(sealed.copyOfRange(MlKem.CIPHER_SIZE, sealed.size), recipient, info, aad, psk = ss)
    }
}
