/*
 * Each test calls the rule functions directly under plain JUnit, with no Android runner. Most
 * tests pair a writer with its reader, so the round trip and the inputs it must refuse are checked
 * together. The tests share no state and may run in any order.
 */
package it.blackout.mesh

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress

/** Places, invites, who may reach the board, the word filter, the group timer and check-ins. */
class RulesTest {

    /**
     * A full code has eight digits, a plus and two more digits. It is decoded in lowercase to show
     * that case does not matter. The decoded area must contain the original point, and its length
     * counts code digits without the plus: 8 + 2 = 10.
     */
    @Test fun plusCodeRoundTrip() {
        val code = PlusCode.encode(47.365590, 8.524997)!!
        assertEquals("8FVC9G8F+6X", code)
        val area = PlusCode.decode(code.lowercase())!!
        assertTrue(47.365590 in area.latLo..area.latHi && 8.524997 in area.lonLo..area.lonHi)
        assertEquals(10, area.length)
        assertTrue(PlusCode.isValid("8FVC0000+"))
        assertNull(PlusCode.decode("9G8F+6X"))                   // short codes name no patch alone
        // Each string breaks one rule: one digit after the plus, two plus signs, a letter outside
        // the code alphabet, a first character out of range, padding after too few digits, and
        // digits after padding.
        listOf("8FVC9G8F+6", "8FVC9G8F++6X", "8FVC9G8I+6X", "WFVC9G8F+6X", "8F00+", "8FVC0000+6X").forEach {
            assertFalse(it, PlusCode.isValid(it))
        }
        // By these asserts, encode refuses a NaN latitude and a requested length of 7.
        assertNull(PlusCode.encode(Double.NaN, 0.0))
        assertNull(PlusCode.encode(1.0, 1.0, 7))
    }

    /**
     * Both link forms are pasted inside other words, so parse, pins and normalizeCode must find
     * the link within a message. Pins made from a 33-byte key must allow that key and refuse a
     * different key of the same size.
     */
    @Test fun inviteLinksParseAsTheyWereMade() {
        val pub = ByteArray(33) { 3 }
        val pins = Invite.pin(pub)
        val code = Invite.newCode()
        assertTrue(Invite.isGeneratedCode(code))
        for (link in listOf(Invite.url("Café & co", code, pins), Invite.webUrl("Café & co", code, pins))) {
            val pasted = "join us: $link see you"
            assertEquals("Café & co" to code, Invite.parse(pasted))
            assertEquals(pins, Invite.pins(pasted))
            assertTrue(Invite.allows(Invite.pins(link), pub))
            assertFalse(Invite.allows(Invite.pins(link), ByteArray(33)))
            assertEquals(code, Invite.normalizeCode(pasted))
        }
        // A code that is too short and a link on another host both parse to null. A malformed
        // admins value gives empty pins, not null.
        assertNull(Invite.parse("darkproof://join?name=x&code=short"))
        assertNull(Invite.parse("https://elsewhere.example/join#code=ABCDEFGHJK"))
        assertEquals("", Invite.pins("darkproof://join?code=ABCDEFGHJK&admins=xyz"))
        // Normalizing uppercases the letters, drops spaces and the en dash, and regroups them as
        // four blocks of four joined by hyphens.
        assertEquals("ABCD-EFGH-JKMN-PQRS", Invite.normalizeCode(" abcd efgh–jkmn pqrs "))
        // A name made only of a space and a zero-width space cleans to Group. A 40-character name
        // is cut to MAX_GROUP_NAME.
        assertEquals("Group", Invite.cleanName(" \u200b "))
        assertEquals(Invite.MAX_GROUP_NAME, Invite.cleanName("x".repeat(40)).length)
        assertTrue(Invite.looksLike("Paypal", "\u0420ay\u0440a1"))  // Cyrillic P and p, digit one
        // A name one letter short does not count as a look-alike.
        assertFalse(Invite.looksLike("Paypal", "Paypa"))
    }

    @Test fun onlyPeersOnOurLocalSubnetReachTheBoard() {
        fun ip(s: String) = InetAddress.getByName(s)
        val me = ip("192.168.1.10")
        assertTrue(BoardRules.nearby(ip("192.168.1.20"), me, 24, "wlan0", listOf(me)))
        assertFalse(BoardRules.nearby(ip("192.168.2.20"), me, 24, "wlan0", listOf(me)))
        assertFalse(BoardRules.nearby(me, me, 24, "wlan0", listOf(me)))
        assertFalse(BoardRules.nearby(ip("203.0.113.5"), me, 0, "wlan0", listOf(me)))
        assertFalse(BoardRules.nearby(ip("192.168.1.20"), me, 24, "rmnet0", listOf(me)))
        assertFalse(BoardRules.nearby(ip("192.168.1.20"), me, 0, "wlan0", listOf(me)))
        // A link-local IPv6 address may not enter.
        assertFalse(BoardRules.mayEnter(ip("fe80::1")))
    }

    /**
     * Masked words keep their length: sh1t gives four dots, fuuuck six and càzzo five. Words that
     * only contain a listed word, numbers and Cyrillic text pass unchanged.
     */
    @Test fun wordFilterMasksFoldedWordsOnly() {
        assertEquals("oh •••• and •••••• ok", WordFilter.clean("oh sh1t and fuuuck ok"))
        assertEquals("che •••••!", WordFilter.clean("che càzzo!"))
        assertEquals("bookkeeper scunthorpe 2024 \u0448\u0438\u0442", WordFilter.clean("bookkeeper scunthorpe 2024 \u0448\u0438\u0442"))
    }

    /**
     * The field round-trips 3600 seconds. 60 reads back as FLOOR, and one past MAX reads as 0. A
     * field cut to four bytes, or the hand-built five-byte field, reads as null.
     */
    @Test fun groupTimerFieldRoundTripAndBounds() {
        assertEquals(3600, GroupTimer.read(GroupTimer.field(3600)))
        assertEquals(GroupTimer.FLOOR, GroupTimer.read(GroupTimer.field(60)))
        assertEquals(0, GroupTimer.read(GroupTimer.field(GroupTimer.MAX + 1)))
        assertNull(GroupTimer.read(GroupTimer.field(3600).copyOf(4)))
        assertNull(GroupTimer.read(byteArrayOf(4, 0, 0, 14, 16)))
        // At 86,400 seconds the reported sender becomes Someone, and at 0 the name stays. In
        // high-risk mode, 604,800 seconds gives a chat line that says 1 day.
        assertEquals("Someone", GroupTimer.reported("Ann", 86_400))
        assertEquals("Ann", GroupTimer.reported("Ann", 0))
        assertEquals("High-risk mode: they leave this phone 1 day after they arrive.", GroupTimer.chatLine(604_800, highRisk = true))
    }

    /**
     * The HELP text lists the needs as injured, water, then the people count and the battery. of,
     * needs, people and battery each read their part back from that text.
     */
    @Test fun checkInTagsReadBack() {
        val help = CheckIn.HELP.text(battery = 42, needs = setOf(Need.WATER, Need.INJURED), people = 6)
        assertEquals("🆘 I need help: injured, water · 👥 6 · 🔋 42%", help)
        assertEquals(CheckIn.HELP, CheckIn.of(help))
        assertEquals(setOf(Need.INJURED, Need.WATER), CheckIn.needs(help))
        assertEquals(6, CheckIn.people(help)); assertEquals(42, CheckIn.battery(help))
        // For SAFE, a battery of 101, a people count of 100 and a need still give only the raw
        // tag.
        val safe = CheckIn.SAFE.text(battery = 101, needs = setOf(Need.FOOD), people = 100)
        assertEquals(CheckIn.SAFE.raw, safe)
        // The readers give null for a battery without the leading tag and for a people count of
        // 123.
        assertNull(CheckIn.battery("I need help · 🔋 42%"))
        assertNull(CheckIn.people("✅ I'm safe · 👥 123"))
        // A spot whose third value is 25 comes back whole. One whose third value is 123,456 reads
        // back equal to the two-value spot.
        val here = Spot(45.46421, 9.19012, 25)
        assertEquals(here, CheckIn.spot(CheckIn.SAFE.text(spot = here)))
        assertEquals(Spot(45.46421, 9.19012), CheckIn.spot(CheckIn.HELP.text(spot = Spot(45.46421, 9.19012, 123_456))))
    }
}
