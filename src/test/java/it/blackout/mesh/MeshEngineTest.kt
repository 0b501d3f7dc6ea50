package it.blackout.mesh

import android.content.Context
import android.os.Looper.getMainLooper
import android.security.keystore.SoftKeyStore
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The engine through its own entry points, as one phone ("Ann"). A second member ("Bea") lives
 * in the test, made with the app's own key, ring and crypto classes; the engine's one peer
 * carries packets between them.
 */
@RunWith(RobolectricTestRunner::class)
class MeshEngineTest {
    private val c: Context = ApplicationProvider.getApplicationContext()
    /** What the engine handed its peer. */
    private val sent = ArrayList<Packet>()

    @Before fun fresh() {
        SoftKeyStore.install()
        stop()
    }
    @After fun done() = stop()

    @Test fun foundsAGroupAndStarts() {
        val code = found()
        assertNotNull(MeshEngine.router)
        assertTrue(MeshEngine.isAdmin(code, MeshEngine.deviceId))
        assertEquals(1, MeshEngine.memberCount(code))
        assertNotNull(MeshEngine.keySince(code))
    }

    @Test fun aSentMessageIsReadBackAfterARestart() {
        val code = found()
        MeshEngine.send("hello", group = code)
        assertEquals(listOf("hello"), MeshEngine.groupRows(code).map { it.text })
        restart(code)
        val row = MeshEngine.groupRows(code).single()
        assertEquals("hello", row.text)
        assertEquals(MeshEngine.deviceId, row.sender)
    }

    @Test fun aMembersMessageIsOpenedAndVerified_andRemovingHerRekeys() {
        val code = found()
        val bea = join(code, sent)
        deliver(bea.say("hi Ann"))
        val row = MeshEngine.groupRows(code).single { it.text == "hi Ann" }
        assertEquals(bea.id, row.sender)
        assertTrue(row.verified)

        var ok: Boolean? = null
        MeshEngine.remove(code, bea.id) { ok = it }
        settle { ok != null }
        assertEquals(true, ok)
        assertEquals(1, MeshEngine.memberCount(MeshEngine.currentCode))
        assertTrue(MeshEngine.currentCode != code)     // the removal moved the group to a new door
        sent.filter { bea.isRekey(it) }.forEach { bea.take(it) }
        sent.clear()
        MeshEngine.send("after", group = MeshEngine.currentCode)
        val after = sent.single { p -> MeshEngine.groupRows(MeshEngine.currentCode).any { it.id == p.id && it.text == "after" } }
        assertFalse(bea.opens(after))
    }

    @Test fun anUnknownSenderWaitsForHerIntroduction() {
        found()
        val bea = Member(GroupCrypto.PUBLIC_CODE)
        deliver(bea.say("hello everyone"))
        assertFalse(MeshEngine.snapshot().single { it.text == "hello everyone" }.verified)
        deliver(bea.publicIntro())
        assertTrue(MeshEngine.snapshot().single { it.text == "hello everyone" }.verified)
    }

    @Test fun theTimerDeletesWhatIsDue() {
        val code = found()
        var ok: Boolean? = null
        MeshEngine.setTimer(code, GroupTimer.FLOOR) { ok = it }
        settle { ok != null }
        assertEquals(true, ok)
        MeshEngine.send("short-lived", group = code)
        assertTrue(MeshEngine.groupRows(code).any { it.text == "short-lived" })
        aged(MeshEngine.groupId(code)!!, 2 * GroupTimer.FLOOR * 1000L)
        restart(code)
        MeshEngine.cleanUp()
        settle()
        assertFalse(MeshEngine.groupRows(code).any { it.text == "short-lived" })
    }

    @Test fun aQuietClockIsSeenAndRings() {
        val code = found()
        val bea = join(code, sent)
        val rang = ArrayList<QuietAlert>()
        MeshEngine.quietOut = object : QuietOut {
            override fun post(a: QuietAlert) { rang += a }
            override fun take(ids: Collection<String>) {}
            override fun arm(coming: List<QuietAlert>) {}
        }
        // Bea's clock reaches Ann's phone and runs there.
        val deadline = MeshEngine.quietNow() + 10 * 60_000L
        deliver(bea.say(QuietClock.text(deadline, MeshEngine.quietNow()), QuietClock.field(deadline)))
        assertTrue(MeshEngine.quietState(code, bea.id) is QuietBook.State.Running)
        // Ann's own clock reaches Bea, whose receipt says her phone keeps it.
        sent.clear()
        assertTrue(MeshEngine.sendClock(code, { QuietClock.deadline(30, it) }, null))
        deliver(bea.receipt(sent.single { bea.opens(it) }))
        assertEquals(1, MeshEngine.quietKeepers(code).size)
        // Once Bea's deadline passes, the alarm rings on Ann's phone.
        MeshEngine.quietAhead = 11 * 60_000L
        MeshEngine.quietPass()
        settle { rang.isNotEmpty() }
        assertEquals(code, rang.single().group)
    }

    @Test fun leavingForgetsTheGroupsKeysAndRows() {
        val code = found()
        MeshEngine.send("bye soon", group = code)
        val id = MeshEngine.groupId(code)!!
        var left = false
        MeshEngine.leave(c, code) { left = true }
        settle { left }
        assertTrue(MeshEngine.groupRows(code).isEmpty())
        assertNull(MeshEngine.groupId(code))
        assertNull(Groups.find(c, code))
        assertNull(Vault.get(c, "epochs.$id"))
        // The stored copy of the message is gone too.
        Db(c).readableDatabase.use { d ->
            d.rawQuery("SELECT COUNT(*) FROM h", null).use { it.moveToNext(); assertEquals(0, it.getInt(0)) }
        }
    }

    /* ---- Ann's side: the engine ---- */

    /** Founds a group on this phone and starts the engine in it. */
    private fun found(): String {
        val code = Invite.newCode()
        Groups.setUp(c, "Ann", SavedGroup("Walk", code))
        MeshEngine.found(c, code)
        start(code)
        return code
    }

    private fun start(code: String) {
        // No real links in a test: the engine's one peer is this test.
        c.getSharedPreferences("mesh", 0).edit().putBoolean("internet", false).putBoolean("wifiNetwork", false).commit()
        MeshEngine.start(c, "Ann", code)
        MeshEngine.sender = { _, p -> sent += p }
        MeshEngine.router!!.peerUp("peer")
        settle()
    }

    /** Stops the engine as the end of its process would, and starts it again on the same store. */
    private fun restart(code: String) {
        MeshEngine.halt(true)
        MeshEngine::class.java.getDeclaredField("stopped").apply { isAccessible = true }.setBoolean(null, false)
        start(code)
    }

    /** Leaves no engine, and no saved groups, behind for the next test. */
    private fun stop() {
        MeshEngine.halt(true)
        MeshEngine::class.java.getDeclaredField("stopped").apply { isAccessible = true }.setBoolean(null, false)
        Groups::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(Groups, null)
        MeshEngine.quietOut = null
        MeshEngine.quietAhead = 0L
    }

    /** Makes stored arrivals and the group's timer [ms] older, as if the phone had been off. */
    private fun aged(group: String, ms: Long) {
        Db(c).writableDatabase.use { it.execSQL("UPDATE p SET at = at - ? WHERE at > 0", arrayOf(ms)) }
        val prefs = c.getSharedPreferences("mesh", 0)
        val w = Disappear.Watch.parse(prefs.getString("timer.$group", null)!!)!!
        prefs.edit().putString("timer.$group", w.copy(settledAt = w.settledAt - ms).saved).commit()
    }

    /* ---- Bea's side: the app's classes, her own keys ---- */

    internal class Member(var code: String) {
        val pair = P256.newKeyPair()
        val pub = P256.compress(pair.public)
        val id = P256.memberId(pub)
        val enc = P256.newKeyPair()
        val pq = MlKem.newKey()
        val ring = Keyring()
        private val door get() = GroupCrypto(code)

        private fun sign(b: ByteArray) = P256.sign(pair.private, b)

        private fun packet(g: GroupCrypto, seal: (String, Long) -> ByteArray): Packet {
            val id = Packet.newId(g.mailbox)
            val at = System.currentTimeMillis()
            val ct = seal(id, at)
            return Packet(id, g.hideTime(at, ct), 16, ct)
        }

        fun intro() = door.intros().let { g ->
            packet(g) { id, at -> g.seal(id, at, this.id, "Bea", "", extra = byteArrayOf(3) + pub + P256.uncompressed(enc.public) + pq.first, sign = ::sign) }
        }

        fun publicIntro() = door.intros().let { g ->
            packet(g) { id, at -> g.seal(id, at, this.id, "", "", extra = byteArrayOf(2) + pub + P256.uncompressed(enc.public), sign = ::sign) }
        }

        /** A message to the group: under the current key, or signed on the public board. */
        fun say(text: String, fifth: ByteArray? = null, voice: ByteArray? = null): Packet {
            val g = if (code == GroupCrypto.PUBLIC_CODE) door else ring.current().group
            return packet(g) { id, at -> g.seal(id, at, this.id, "Bea", text, voice = voice, fifth = fifth, sign = ::sign) }
        }

        /** A receipt for [p], under the current key. */
        fun receipt(p: Packet): Packet {
            val g = ring.current().receipts
            return packet(g) { id, at -> g.seal(id, at, this.id, "Bea", Receipt.text(listOf(Receipt.Entry(p.id)), false), sign = ::sign) }
        }

        fun isRekey(p: Packet) = door.rekeys().openSigned(p) != null

        /** Takes a new key the way the app does. */
        fun take(p: Packet) {
            val d = door
            val o = d.rekeys().openSigned(p) ?: return
            val r = Rekey.decode(o.extra!!) ?: return
            val t = ring.take(r, o.message.sender, id, code, false, null) { box ->
                Hybrid.open(box, enc, pq.second, Rekey.info(d.groupId()), Rekey.aad(p.id, id))
            }
            if (t is Keyring.Taken.Added) t.moveTo?.let { code = it }
        }

        fun opens(p: Packet) = ring.all().any { it.open(p) != null }
    }
}

/* ---- Shared with ChatTest: the engine's one peer, "peer", carries packets to and from Bea ---- */

/** Runs the engine's queued work, and the main thread's, until [until] holds. */
internal fun settle(until: () -> Boolean = { true }) {
    repeat(500) {
        var drained = false
        MeshEngine.newKey(null) { drained = true }
        while (!drained) { shadowOf(getMainLooper()).idle(); Thread.sleep(2) }
        shadowOf(getMainLooper()).idle()
        if (until()) return
    }
    throw AssertionError("the engine never got there")
}

internal fun deliver(p: Packet) {
    MeshEngine.router!!.receive("peer", p)
    settle()
}

/** Bea joins Ann's group: her introduction asks, Ann lets her in, and she takes the new key from [sent]. */
internal fun join(code: String, sent: MutableList<Packet>): MeshEngineTest.Member {
    val bea = MeshEngineTest.Member(code)
    deliver(bea.intro())
    assertEquals(listOf(bea.id), MeshEngine.joinRequests(code).map { it.id })
    var ok = false
    MeshEngine.approveJoin(code, bea.id) { ok = it }
    settle { ok }
    sent.filter { bea.isRekey(it) }.forEach { bea.take(it) }
    assertTrue(bea.ring.currentOrNull()?.members?.contains(bea.id) == true)
    sent.clear()
    return bea
}
