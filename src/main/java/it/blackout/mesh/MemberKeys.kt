package it.blackout.mesh

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec

/**
 * The member's identity key pair, one per group [tag], held in **Android Keystore** (P-256) under
 * the alias `darkproof-member-<tag>`. An existing Keystore entry is reused; otherwise a new pair
 * is generated. Pairs are cached in memory until [forget] is called.
 */
object MemberKeys {
    private val cache = HashMap<String, KeyPair>()

    @Synchronized fun forGroup(tag: String): KeyPair = cache.getOrPut(tag) {
        val alias = "darkproof-member-$tag"
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A missing entry, or one that is not a private-key entry, falls through to generating a
        // new pair under the same alias.
        val existing = ks.getEntry(alias, null) as? KeyStore.PrivateKeyEntry
        if (existing != null) KeyPair(existing.certificate.publicKey, existing.privateKey)
        else KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
        }.generateKeyPair()
    }

    @Synchronized fun forget(tag: String) {
        cache.remove(tag)
        // Deletion errors are swallowed. The cache is already cleared, so the next forGroup
        // reloads or regenerates.
        runCatching {
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("darkproof-member-$tag")
        }
    }
}
