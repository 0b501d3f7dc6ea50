package it.blackout.mesh

import java.util.Base64

/**
 * A person's name can be anybody's; this code carries a compressed public key, so matching it
 * on your own screen checks who is in front of you — no Internet, no server, one scan.
 *
 * Format: `DPK1:` + 33 raw key bytes as base64url, no padding — 49 characters, one QR.
 *
 * The data model keeps two cases apart: "no key" (status unverifiable) and "key does not
 * match" (right name, wrong key).
 */
object PersonCode {
    const val PREFIX = "DPK1:"
    const val KEY_BYTES = 33
    /**
     * 33 bytes is a multiple of 3, so base64 gives exactly 44 characters with no padding: 5 + 44 =
     * 49.
     */
    const val LENGTH = 49   // PREFIX + 44 base64url characters

    fun encode(publicKey: ByteArray): String =
        PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey)

    /** The public key from a person code, or null if the string is not one. */
    fun decode(text: String): ByteArray? {
        if (text.length != LENGTH || !text.startsWith(PREFIX)) return null
        val body = text.substring(PREFIX.length)
        // The character check rejects standard-base64 '+', '/', '=' and whitespace before
        // decoding.
        if (body.any { it !in 'A'..'Z' && it !in 'a'..'z' && it !in '0'..'9' && it != '-' && it != '_' }) return null
        // A malformed body makes the decoder throw, and that becomes null here.
        val bytes = runCatching { Base64.getUrlDecoder().decode(body) }.getOrNull() ?: return null
        // The compressed-point prefix rules serve as checksum: a pasted name falls through here.
        return bytes.takeIf { it.size == KEY_BYTES && (it[0] == 0x02.toByte() || it[0] == 0x03.toByte()) }
            ?.takeIf { encode(it) == text }   // canonical only: one key, one string
    }

    enum class Result { MATCH, OWN, OTHER, NOT_A_CODE, NO_KEY }

    /**
     * Matches a scanned code against the key of the name it was supposed to prove — every byte.
     * [mine] is your own key: a code bearing it is your own, confirming nothing.
     */
    fun check(text: String, theirs: ByteArray?, mine: ByteArray?): Result {
        val key = decode(text) ?: return Result.NOT_A_CODE
        // Your own key is checked before theirs, so scanning your own code yields OWN even when
        // theirs equals yours.
        if (mine != null && key.contentEquals(mine)) return Result.OWN
        // NO_KEY is reached only for a well-formed code that isn't yours.
        if (theirs == null) return Result.NO_KEY
        return if (key.contentEquals(theirs)) Result.MATCH else Result.OTHER
    }
}
