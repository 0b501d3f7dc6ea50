/*
 * Tests the crypto pieces against one another. Rekey parts are sealed with Hybrid under per-member
 * info and AAD, encoded into a Rekey, decoded and opened, then refused under each wrong key, wrong
 * AAD or changed byte. Rekey.decode and unbox are fed encodings that break their rules, scrypt is
 * held to fixed vectors and a bad cost, P256 signatures and person codes make round trips, and
 * quiet words are sealed under a key and a group. Each test makes its own keys and shares no
 * state.
 */
package it.blackout.mesh

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertFalse
import org.junit.Test
import java.security.KeyPair
import java.security.MessageDigest

/** Key rotation boxes, the hybrid seal under them, scrypt, signatures and the sealed quiet words. */
class CryptoTest {

    /**
     * pq.first is the public half that seal takes, pq.second the private half that open takes.
     */
    private class Member(val id: String) {
        val pair: KeyPair = P256.newKeyPair()
        val pq = MlKem.newKey()
    }

    /**
     * Two hex digits make one byte: "0a" gives 10.
     */
    private fun hex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    /** A removal rekey: each member's part is sealed to that member alone and carries the new code. */
    @Test fun rekeyPartOpensOnlyForItsMember() {
        val admin = Member("a1a1a1a1a1a1a1a1"); val bob = Member("b2b2b2b2b2b2b2b2")
        val group = "0011223344556677"; val mailbox = Packet.newId(7)
        val secret = ByteArray(32) { it.toByte() }; val code = Invite.newCode()
        val parts = listOf(admin, bob).map { m ->
            m.id to Hybrid.seal(Rekey.box(secret, code), m.pair.public, m.pq.first, Rekey.info(group), Rekey.aad(mailbox, m.id))!!
        }
        val maker = P256.compress(admin.pair.public)
        // removal = true, so unbox must find a code after the secret.
        val wire = Rekey(5, 1000, maker, listOf(admin.id), "c3c3c3c3c3c3c3c3", parts, removal = true).encode()

        val r = Rekey.decode(wire)!!
        assertTrue(r.removal); assertEquals(5L, r.epoch); assertArrayEquals(maker, r.maker)
        val box = r.parts.first { it.first == bob.id }.second
        val opened = Hybrid.open(box, bob.pair, bob.pq.second, Rekey.info(group), Rekey.aad(mailbox, bob.id))!!
        // The removal flag comes from the decoded rekey, so the decode must keep it for the code
        // to come back.
        val (s, c) = Rekey.unbox(opened, r.removal)!!
        assertArrayEquals(secret, s); assertEquals(code, c)

        // Not for the admin's keys, not under another member's AAD, not without the ML-KEM key.
        assertNull(Hybrid.open(box, admin.pair, admin.pq.second, Rekey.info(group), Rekey.aad(mailbox, bob.id)))
        assertNull(Hybrid.open(box, bob.pair, bob.pq.second, Rekey.info(group), Rekey.aad(mailbox, admin.id)))
        assertNull(Hybrid.open(box, bob.pair, null, Rekey.info(group), Rekey.aad(mailbox, bob.id)))
        // Changing the last byte by one is enough for open to refuse.
        val bent = box.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertNull(Hybrid.open(bent, bob.pair, bob.pq.second, Rekey.info(group), Rekey.aad(mailbox, bob.id)))
        assertNull(Hybrid.open(box.copyOf(1168), bob.pair, bob.pq.second, Rekey.info(group), Rekey.aad(mailbox, bob.id)))
        // A 10-byte ML-KEM public key makes seal give null rather than throw.
        assertNull(Hybrid.seal(secret, bob.pair.public, ByteArray(10), Rekey.info(group), Rekey.aad(mailbox, bob.id)))
    }

    @Test fun rekeyDecodeRefusesWhatBreaksTheRules() {
        val maker = ByteArray(33) { 2 }
        // Twelve ids, each 16 hex digits: 11 is "000000000000000b".
        val members = (0 until 12).map { "%016x".format(it) }
        fun parts(ids: List<String>) = ids.map { it to ByteArray(3) }
        // A packet carries exactly one round-robin share of the roster.
        assertNotNull(Rekey.decode(Rekey(1, 1, maker, emptyList(), null, parts(Rekey.split(members)[1]), members = members).encode()))
        assertNull(Rekey.decode(Rekey(1, 1, maker, emptyList(), null, parts(members.take(2)), members = members).encode()))
        // A removal must answer something; trailing bytes and unknown tags are refused.
        assertNull(Rekey.decode(Rekey(1, 1, maker, emptyList(), null, parts(members.take(1)), removal = true).encode()))
        val ok = Rekey(1, 1, maker, emptyList(), null, parts(members.take(1))).encode()
        assertNull(Rekey.decode(ok + 0.toByte()))
        assertNull(Rekey.decode(byteArrayOf(9) + ok.copyOfRange(1, ok.size)))
        // A rotation box is exactly the secret; a removal box adds a generated code, nothing else.
        assertNull(Rekey.unbox(ByteArray(33), removal = false))
        assertNull(Rekey.unbox(ByteArray(32), removal = true))
        assertNull(Rekey.unbox(Rekey.box(ByteArray(32), "not a code"), removal = true))
        // The counts for 10, 25 and 31 must be 1, 3 and 10.
        assertEquals(listOf(1, 3, 10), listOf(10, 25, 31).map(Rekey::packets))
    }

    /** RFC 7914 test vectors; the first has an empty password. */
    @Test fun scryptMatchesTheRfc() {
        // Cost 16, block size 1, one lane; 64 bytes out.
        assertArrayEquals(hex("77d6576238657b203b19ca42c18a0497f16b4844e3074ae8dfdffa3fede21442" +
            "fcd0069ded0948f8326a753a0fc81f17e8d3e0fb2e0d3628cf35e20c38d18906"),
            Scrypt.derive(ByteArray(0), ByteArray(0), 16, 1, 1, 64))
        assertArrayEquals(hex("fdbabe1c9d3472007856e7190d01e9fe7c6ad7cbc8237830e77376634b373162" +
            "2eaf30d92e22a3886ff109279d9830dac727afb94a83ee6d8360cbdfa2cc0640"),
            Scrypt.derive("password".toByteArray(), "NaCl".toByteArray(), 1024, 8, 16, 64))
        // A cost of 1000 makes derive throw.
        assertTrue(runCatching { Scrypt.derive(ByteArray(1), ByteArray(1), 1000, 1, 1, 32) }.isFailure)
    }

    /** Signatures are raw r||s over a digest; keys travel compressed and as person codes. */
    @Test fun signaturesAndPersonCodes() {
        val pair = P256.newKeyPair(); val msg = "hello".toByteArray()
        // sign takes the message, while verify takes its SHA-256 digest.
        val sig = P256.sign(pair.private, msg)
        val digest = MessageDigest.getInstance("SHA-256").digest(msg)
        assertEquals(64, sig.size)
        val pub = P256.compress(pair.public)
        val back = P256.decompress(pub)!!
        assertTrue(P256.verify(back, digest, sig))
        // A changed byte or a 63-byte signature both fail to verify.
        assertFalse(P256.verify(back, digest, sig.copyOf().also { it[5] = (it[5] + 1).toByte() }))
        assertFalse(P256.verify(back, digest, sig.copyOf(63)))
        // Bytes that give no key make decompress return null, not throw.
        assertNull(P256.decompress(ByteArray(33) { 5 }))

        val other = P256.compress(P256.newKeyPair().public)
        val code = PersonCode.encode(pub)
        assertEquals(PersonCode.LENGTH, code.length)
        // The result depends on which key is given first and which second, as each case below
        // shows.
        assertEquals(PersonCode.Result.MATCH, PersonCode.check(code, pub, other))
        assertEquals(PersonCode.Result.OTHER, PersonCode.check(code, other, null))
        assertEquals(PersonCode.Result.OWN, PersonCode.check(code, pub, pub))
        assertEquals(PersonCode.Result.NO_KEY, PersonCode.check(code, null, other))
        assertEquals(PersonCode.Result.NOT_A_CODE, PersonCode.check("Alice", pub, other))
    }

    @Test fun quietWordsOpenOnlyWithTheirKeyAndGroup() {
        val key = ByteArray(32) { 9 }
        // The empty word drops out on open.
        val blob = QuietSeal.seal(key, "g1", listOf("cafe", "", "north door"))
        assertEquals(listOf("cafe", "north door"), QuietSeal.open(key, "g1", blob))
        assertNull(QuietSeal.open(key, "g2", blob))
        assertNull(QuietSeal.open(ByteArray(32), "g1", blob))
        // Cut to 12 bytes, the blob no longer opens.
        assertNull(QuietSeal.open(key, "g1", blob.copyOf(12)))
    }
}
