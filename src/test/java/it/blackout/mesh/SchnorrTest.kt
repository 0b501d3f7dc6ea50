/*
 * Checks the Schnorr signer in two ways: through a signed Nostr event read back from a relay
 * message, and against the public BIP-340 test vectors. It runs under Robolectric with a bare
 * Application. unhex and hex convert between hex text and bytes, so the vectors can be written as
 * strings.
 */
package it.blackout.mesh

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SchnorrTest {
    /**
     * Takes two hex digits per byte, so the input must have an even length.
     */
    private fun unhex(s: String) = s.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    /**
     * Writes uppercase hex, so the result compares directly with the vector strings.
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02X".format(it) }

    /**
     * The event is wrapped as an EVENT message on subscription s, parsed with received, and must
     * verify.
     */
    @Test fun signedEventVerifiesAndAnAlteredOneDoesNot() {
        val secret = Schnorr.newSecret()
        val p = Packet(Packet.newId(Nostr.PUBLIC_MAILBOX), 1_700_000_000_000L, 8, byteArrayOf(1, 2, 3))
        val event = Nostr.event(p, secret, now = 1_700_000_000L)
        val subject = Nostr.received(JSONArray().put("EVENT").put("s").put(event).toString())!!.subject!!
        assertTrue(Nostr.signed(subject))
        // The first character is swapped between 0 and 1, so it always differs from the original
        // and the check must fail.
        val sig = subject.sig.replaceRange(0, 1, if (subject.sig[0] == '0') "1" else "0")
        assertFalse(Nostr.signed(Nostr.Subject(subject.eventId, subject.pubkey, sig)))
    }

    /** BIP-340 test vectors 0, 1 and 5. */
    @Test fun bip340Vectors() {
        val zero = "00".repeat(32)
        val one = "00".repeat(31) + "01"
        val msg = "243F6A8885A308D313198A2E03707344A4093822299F31D0082EFA98EC4E6C89"
        val sig0 = "E907831F80848D1069A5371B402410364BDF1C5F8307B0084C55F1CE2DCA8215" +
            "25F66A4A85EA8B71E482A74F382D2CE5EBEEE8FDB2172F477DF4900D310536C0"
        val sig1 = "6896BD60EEAE296DB48A229FF71DFE071BDE413E6D43F917DC8DCF8C78DE3341" +
            "8906D11AC976ABCCB20B091292BFF4EA897EFCB639EA871CFA95F6DE339E4B0A"
        val sk0 = "00".repeat(31) + "03"
        val sk1 = "B7E151628AED2A6ABF7158809CF4F3C762E7160F38B4DA56A784D9045190CFEF"
        assertEquals("F9308A019258C31049344F85F89D5229B531C845836F99B08601F113BCE036F9", hex(Schnorr.publicKey(unhex(sk0))))
        // sign takes the secret key, the message, then the auxiliary random bytes. With those
        // fixed, the signature is deterministic and must match byte for byte.
        assertEquals(sig0, hex(Schnorr.sign(unhex(sk0), unhex(zero), unhex(zero))))
        assertEquals(sig1, hex(Schnorr.sign(unhex(sk1), unhex(msg), unhex(one))))
        // verify takes the x-only public key, the message and the 64-byte signature.
        assertTrue(Schnorr.verify(Schnorr.publicKey(unhex(sk1)), unhex(msg), unhex(sig1)))
        // Vector 5: a public key that is not on the curve.
        assertFalse(Schnorr.verify(unhex("EEFDEA4CDB677750A420FEE807EACF21EB9898AE79B9768766E4FAA04A2D4A34"), unhex(msg),
            unhex("6CFF5C3BA86C69EA4B7376F31A9BCB4F74C1976089B2D9963DA2E5543E17776969E89B4C5564D00349106B8497785DD7D1D713A8AE82B32FA79D5F7FC407D39B")))
    }
}
