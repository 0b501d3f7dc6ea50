package it.blackout.mesh

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// Seals a group's quiet words with the group key (AES-GCM, with the group id in the AAD).
// A wrong key or a tampered or truncated blob opens as null.
object QuietSeal {
    private const val IV = 12

    private fun aad(group: String) = "darkproof-quiet-v1|$group".toByteArray()

    fun seal(key: ByteArray, group: String, lines: List<String>): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        cipher.updateAAD(aad(group))

        // The blob is the 12-byte IV followed by the ciphertext and its tag; open splits it at IV.
        return cipher.iv + cipher.doFinal(lines.joinToString("\n").toByteArray())
    }

    fun open(key: ByteArray, group: String, blob: ByteArray): List<String>? = try {
        // A blob of IV bytes or fewer fails here and opens as null.
        require(blob.size > IV)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, blob, 0, IV))
        cipher.updateAAD(aad(group))

        // Empty lines are dropped, so blank lines do not survive sealing and opening.
        String(cipher.doFinal(blob, IV, blob.size - IV)).split('\n').filter(String::isNotEmpty)
    } catch (e: Throwable) {
        // any failure opens as no words
        null
    }
}
