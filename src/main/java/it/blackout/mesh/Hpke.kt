package it.blackout.mesh

import java.security.KeyPair
import java.security.PublicKey
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Single-shot HPKE (RFC 9180 style) seal/open: DHKEM(P-256, HKDF-SHA256) /
 * HKDF-SHA256 / AES-256-GCM, with an optional PSK that carries the ML-KEM
 * shared secret for the hybrid. Works with any recipient keypair, long-term
 * or ephemeral.
 *
 * Uncompressed P-256 public keys are 65 bytes (0x04 ‖ X ‖ Y), which
 * [P256.uncompressed]/[P256.fromUncompressed] already produce — the HPKE `enc`
 * is exactly this encoding, so no separate serialisation is needed.
 */
object Hpke {
    const val ENC_SIZE = 65 // uncompressed P-256 point, 0x04 ‖ X ‖ Y

    // Suite identifiers: KEM 0x0010, KDF 0x0001, AEAD 0x0002.
    private val SUITE_KEM = "KEM".toByteArray() + be16(0x0010)
    private val SUITE = "HPKE".toByteArray() + be16(0x0010) + be16(0x0001) + be16(0x0002)
    /**
     * Both sides must use the same bytes here, or every PSK-mode key differs.
     */
    private val PSK_ID = "darkproof-mlkem768-v1".toByteArray()

    /**
     * Keeps only the low 16 bits, big-endian: 0x0010 gives 00 10.
     */
    private fun be16(v: Int): ByteArray = byteArrayOf((v ushr 8).toByte(), (v and 0xff).toByte())

    fun seal(
        plaintext: ByteArray,
        to: PublicKey,
        info: ByteArray,
        aad: ByteArray,
        ephemeral: KeyPair = P256.newKeyPair(),
        /**
         * The hybrid (ML-KEM-768) shared secret, if any. Used as the PSK of
         * the key schedule.
         */
        psk: ByteArray? = null,
    ): ByteArray {
        val enc = P256.uncompressed(ephemeral.public)
        // kem_context is enc ‖ recipient public key (130 bytes); open builds it in the same order,
        // so swapping the two breaks decryption.
        val shared = sharedSecret(dh(ephemeral, to), enc + P256.uncompressed(to))
        val (key, base) = schedule(shared, info, psk)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // In single-shot use the sequence number is 0, so the GCM nonce is base_nonce itself. The
        // same ephemeral, recipient, info and psk always derive the same key and nonce.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, base))
        cipher.updateAAD(aad)
        // Output is enc(65) ‖ ciphertext ‖ tag(16), so it is always plaintext length + 81.
        return enc + cipher.doFinal(plaintext)
    }

    fun open(
        sealed: ByteArray,
        recipient: KeyPair,
        info: ByteArray,
        aad: ByteArray,
        psk: ByteArray? = null,
    ): ByteArray? = runCatching {
        // Anything shorter than 81 bytes (65-byte enc plus the 16-byte tag) cannot hold a sealed
        // message, so it is rejected before any key work.
        if (sealed.size < ENC_SIZE + 16 /* GCM tag */) return null
        val enc = sealed.copyOfRange(0, ENC_SIZE)
        val senderPub = P256.fromUncompressed(enc) ?: return null
        val shared = sharedSecret(dh(recipient, senderPub), enc + P256.uncompressed(recipient.public))
        val (key, base) = schedule(shared, info, psk)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, base))
        cipher.updateAAD(aad)
        // A tag mismatch throws from doFinal, and runCatching turns it, like any other failure,
        // into null.
        cipher.doFinal(sealed, ENC_SIZE, sealed.size - ENC_SIZE)
    }.getOrNull()

    /**
     * ECDH. A private key whose `encoded` is null is hardware-backed and can
     * only be used through the "AndroidKeyStore" provider; any other key uses
     * the default provider.
     */
    private fun dh(own: KeyPair, other: PublicKey): ByteArray {
        val ka = if (own.private.encoded == null) {
            KeyAgreement.getInstance("ECDH", "AndroidKeyStore")
        } else {
            KeyAgreement.getInstance("ECDH")
        }
        ka.init(own.private)
        ka.doPhase(other, true)
        return ka.generateSecret()
    }

    /**
     * DHKEM ExtractAndExpand:
     *   eae_prk    = LabeledExtract("", "eae_prk", dh)
     *   shared_sec = LabeledExpand(eae_prk, "shared_secret", kem_context, 32)
     */
    private fun sharedSecret(dh: ByteArray, kemContext: ByteArray): ByteArray {
        val eaePrk = labeledExtract(SUITE_KEM, ByteArray(0), "eae_prk", dh)
        return labeledExpand(SUITE_KEM, eaePrk, "shared_secret", kemContext, 32)
    }

    /**
     * Key schedule:
     *   psk_id_hash= LabeledExtract("", "psk_id_hash", psk_id)   (psk_id empty without a PSK)
     *   info_hash  = LabeledExtract("", "info_hash", info)
     *   key_schedule_context = mode(0x01 with PSK, 0x00 without) ‖ psk_id_hash ‖ info_hash
     *   secret     = LabeledExtract(shared_secret, "secret", psk)
     *   key        = LabeledExpand(secret, "key", ctx, 32)
     *   base_nonce = LabeledExpand(secret, "base_nonce", ctx, 12)
     */
    private fun schedule(
        shared: ByteArray,
        info: ByteArray,
        psk: ByteArray?,
    ): Pair<ByteArray, ByteArray> {
        // The psk_id is hashed only in PSK mode; base mode hashes an empty id.
        val pskIdHash = labeledExtract(SUITE, ByteArray(0), "psk_id_hash", if (psk != null) PSK_ID else ByteArray(0))
        val infoHash = labeledExtract(SUITE, ByteArray(0), "info_hash", info)
        val ksc = byteArrayOf(if (psk != null) 0x01 else 0x00) + pskIdHash + infoHash
        // Without a PSK the ikm is empty, giving the base-mode secret.
        val secret = labeledExtract(SUITE, shared, "secret", psk ?: ByteArray(0))
        val key = labeledExpand(SUITE, secret, "key", ksc, 32)
        val base = labeledExpand(SUITE, secret, "base_nonce", ksc, 12)
        return key to base
    }

    /** RFC 9180 §4 LabeledExtract. */
    private fun labeledExtract(
        suite: ByteArray,
        salt: ByteArray,
        label: String,
        ikm: ByteArray,
    ): ByteArray = hmac(if (salt.isEmpty()) ByteArray(32) else salt, "HPKE-v1".toByteArray() + suite + label.toByteArray() + ikm)

    /** RFC 9180 §4 LabeledExpand. */
    private fun labeledExpand(
        suite: ByteArray,
        prk: ByteArray,
        label: String,
        info: ByteArray,
        length: Int,
    ): ByteArray {
        // be16 caps length at 65535 and the one-byte counter at 255 blocks. Calls here ask for 32
        // or 12 bytes, so one HMAC block is enough.
        val labeledInfo = be16(length) + "HPKE-v1".toByteArray() + suite + label.toByteArray() + info
        var t = ByteArray(0)
        var okm = ByteArray(0)
        var i = 1
        while (okm.size < length) {
            // T(i) = HMAC(prk, T(i-1) ‖ labeledInfo ‖ i), with the counter starting at 1.
            t = hmac(prk, t + labeledInfo + byteArrayOf(i.toByte()))
            okm += t
            i++
        }
        return okm.copyOf(length)
    }

    private fun hmac(key: ByteArray, msg: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(msg)
    }
}
