/*
 * Registers one provider whose keystore, key generators, ECDH and ECDSA services share a single
 * synchronized alias map, so a generated key is found by alias and used only through this
 * provider.
 */
package android.security.keystore

import java.security.InvalidKeyException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.SignatureException
import java.security.SignatureSpi
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyAgreement
import javax.crypto.KeyAgreementSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in for the phone's Android keystore, which Robolectric and the JVM don't have: a JCA
 * provider named "AndroidKeyStore" with software keys held in memory for the life of the
 * provider. It makes keys from a [KeyGenParameterSpec] (EC pairs, AES keys), stores them under
 * their alias, and keeps EC private keys unexportable (`encoded` is null) as the phone does, so
 * they sign and agree only through this provider. The host installs it with [install], as the
 * phone installs its own; the app never does.
 */
class SoftKeyStore : Provider("AndroidKeyStore", "1.0", "software keystore stand-in") {
    private val held = LinkedHashMap<String, KeyStore.Entry>()

    init {
        service("KeyStore", "AndroidKeyStore") { Store() }
        service("KeyPairGenerator", "EC") { PairMaker() }
        service("KeyGenerator", "AES") { AesMaker() }
        service("KeyAgreement", "ECDH", held = true) { Agreement() }
        service("Signature", "SHA256withECDSA", held = true) { Signer() }
    }

    private fun service(type: String, alg: String, held: Boolean = false, make: () -> Any) {
        val attrs = if (held) mapOf("SupportedKeyClasses" to Held::class.java.name) else null
        putService(object : Service(this, type, alg, SoftKeyStore::class.java.name, null, attrs) {
            override fun newInstance(constructorParameter: Any?): Any = make()
        })
    }

    /** An EC private key that never leaves the store. */
    private class Held(val key: PrivateKey) : PrivateKey {
        override fun getAlgorithm(): String = key.algorithm
        override fun getFormat(): String? = null
        override fun getEncoded(): ByteArray? = null
    }

    /** Carries the public key of a pair; the phone's is a self-signed certificate, this one is unsigned. */
    private class Unsigned(private val key: PublicKey) : Certificate("none") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw SignatureException("unsigned")
        override fun verify(key: PublicKey, sigProvider: String?) = throw SignatureException("unsigned")
        override fun toString(): String = "Unsigned($key)"
    }

    /**
     * Generators read only the alias, key size or curve from the spec; purposes, block modes,
     * paddings and digests are not enforced here, unlike the Android keystore.
     */
    private fun spec(params: AlgorithmParameterSpec?): KeyGenParameterSpec =
        params as? KeyGenParameterSpec ?: throw java.security.InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")

    private fun keep(alias: String, e: KeyStore.Entry) = synchronized(held) { held[alias] = e }

    private inner class Store : KeyStoreSpi() {
        private fun entry(alias: String) = synchronized(held) { held[alias] }
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entry(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val e = entry(alias)) {
            is KeyStore.PrivateKeyEntry -> e.privateKey
            is KeyStore.SecretKeyEntry -> e.secretKey
            else -> null
        }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            (entry(alias) as? KeyStore.PrivateKeyEntry)?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = (entry(alias) as? KeyStore.PrivateKeyEntry)?.certificate
        /**
         * No creation time is kept, so this gives null where the Android keystore returns the
         * entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing keys or certificates always throws here, unlike the Android keystore, which
         * accepts imported entries.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw KeyStoreException("keys are only made here")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw KeyStoreException("keys are only made here")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw KeyStoreException("keys are only made here")
        override fun engineDeleteEntry(alias: String) { synchronized(held) { held.remove(alias) } }
        override fun engineAliases(): java.util.Enumeration<String> = synchronized(held) { Collections.enumeration(held.keys.toList()) }
        override fun engineContainsAlias(alias: String): Boolean = entry(alias) != null
        override fun engineSize(): Int = synchronized(held) { held.size }
        override fun engineIsKeyEntry(alias: String): Boolean = entry(alias) != null
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        /**
         * Always null, while the Android keystore finds the alias of a matching stored
         * certificate.
         */
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: java.io.OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineLoad(stream: java.io.InputStream?, password: CharArray?) {}
    }

    private inner class PairMaker : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = throw java.security.InvalidParameterException("needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = spec(params) }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            val pair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(s.algorithmParameterSpec ?: ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val held = Held(pair.private)
            keep(s.keystoreAlias, KeyStore.PrivateKeyEntry(held, arrayOf(Unsigned(pair.public))))
            return KeyPair(pair.public, held)
        }
    }

    private inner class AesMaker : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = spec(params) }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialized")
            val bits = if (s.keySize > 0) s.keySize else 128
            // The key is a plain SecretKeySpec whose bytes can be read, unlike Android keystore
            // secret keys, which give null from getEncoded.
            val key = SecretKeySpec(ByteArray(bits / 8).also { SecureRandom().nextBytes(it) }, "AES")
            keep(s.keystoreAlias, KeyStore.SecretKeyEntry(key))
            return key
        }
    }

    private fun inner(key: Key?): PrivateKey = (key as? Held)?.key ?: throw InvalidKeyException("not a key of this store")

    private inner class Agreement : KeyAgreementSpi() {
        private val ka = KeyAgreement.getInstance("ECDH")
        override fun engineInit(key: Key?, random: SecureRandom?) = ka.init(inner(key))
        override fun engineInit(key: Key?, params: AlgorithmParameterSpec?, random: SecureRandom?) = ka.init(inner(key))
        override fun engineDoPhase(key: Key?, lastPhase: Boolean): Key? = ka.doPhase(key, lastPhase)
        override fun engineGenerateSecret(): ByteArray = ka.generateSecret()
        override fun engineGenerateSecret(sharedSecret: ByteArray, offset: Int): Int = ka.generateSecret(sharedSecret, offset)
        override fun engineGenerateSecret(algorithm: String): SecretKey = ka.generateSecret(algorithm)
    }

    private inner class Signer : SignatureSpi() {
        private val sig = Signature.getInstance("SHA256withECDSA")
        override fun engineInitSign(privateKey: PrivateKey?) = sig.initSign(inner(privateKey))
        override fun engineInitVerify(publicKey: PublicKey?) = sig.initVerify(publicKey)
        override fun engineUpdate(b: Byte) = sig.update(b)
        override fun engineUpdate(b: ByteArray, off: Int, len: Int) = sig.update(b, off, len)
        override fun engineSign(): ByteArray = sig.sign()
        override fun engineVerify(sigBytes: ByteArray): Boolean = sig.verify(sigBytes)
        @Deprecated("JCA") override fun engineSetParameter(param: String?, value: Any?) = throw UnsupportedOperationException()
        @Deprecated("JCA") override fun engineGetParameter(param: String?): Any = throw UnsupportedOperationException()
    }

    companion object {
        /** Puts a fresh, empty keystore in place of any earlier one. */
        @JvmStatic fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(SoftKeyStore())
        }
    }
}
