package it.blackout.mesh

import java.security.SecureRandom
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters

/**
 * Post-quantum key encapsulation: ML-KEM-768 (FIPS 203), provided by Bouncy Castle.
 *
 * Only key *encapsulation* (KEM) is implemented, not the signature scheme (ML-DSA).
 */
object MlKem {
    /** The FIPS 203 ML-KEM-768 parameter set. */
    private val params = MLKEMParameters.ml_kem_768

    /** Public-key length, as stated in FIPS 203 for the 768 size. */
    const val PUBLIC_SIZE = 1184

    /** Ciphertext length. */
    const val CIPHER_SIZE = 1088

    /** A fresh keypair, as `(public, private)` bytes. */
    fun newKey(): Pair<ByteArray, ByteArray> {
        val generator = MLKEMKeyPairGenerator()
        // Each call seeds a fresh SecureRandom, so every keypair is random and unrelated to
        // earlier ones.
        generator.init(MLKEMKeyGenerationParameters(SecureRandom(), params))
        val keyPair = generator.generateKeyPair()
        // Both encodings use the 768 parameter set, which is the set encapsulate and decapsulate
        // parse them with.
        return (keyPair.public as MLKEMPublicKeyParameters).encoded to
            (keyPair.private as MLKEMPrivateKeyParameters).encoded
    }

    /**
     * Run encapsulation: the bytes the sender transmits, and the secret both sides now
     * share. Null on malformed input.
     */
    fun encapsulate(public: ByteArray): Pair<ByteArray, ByteArray>? = runCatching {
        val generator = MLKEMGenerator(SecureRandom())
        // A public key that fails to parse or encapsulate throws, and runCatching turns that into
        // null.
        val encapsulated = generator.generateEncapsulated(MLKEMPublicKeyParameters(params, public))
        encapsulated.encapsulation to encapsulated.secret
    }.getOrNull()

    /** The secret encapsulation produced, recovered from the bytes it transmitted. */
    fun decapsulate(private: ByteArray, cipher: ByteArray): ByteArray? = runCatching {
        // Null only when parsing or extraction throws. An altered ciphertext that still decodes
        // yields a secret that won't match the sender's, as FIPS 203 specifies.
        MLKEMExtractor(MLKEMPrivateKeyParameters(params, private)).extractSecret(cipher)
    }.getOrNull()
}
