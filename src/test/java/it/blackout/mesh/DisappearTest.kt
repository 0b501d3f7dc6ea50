/*
 * Checks the disappearing-message timer: next and due take arrival times, -1 for unsent, with a
 * timer length; Watch follows timer changes over time and makes a round trip through its saved
 * form.
 */
package it.blackout.mesh

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DisappearTest {
    @Test fun messagesGoTheTimerAfterTheyArriveAndUnsentOnesStay() {
        val hour = 3_600_000L
        // The earliest arrival, 1000, plus an hour; -1 is skipped.
        assertEquals(1_000L + hour, Disappear.next(listOf(-1L, 5_000L, 1_000L), hour))
        assertNull(Disappear.next(listOf(-1L), hour))
        assertEquals(listOf("a"), Disappear.due(mapOf("a" to 1_000L, "b" to 5_000L, "c" to -1L), hour, 1_000L + hour))
    }

    @Test fun aChangedTimerDeletesOnlyOnceSettledAndIsSavedAsItIs() {
        val w = Disappear.Watch()
        assertFalse(w.observe(null, 0))
        assertTrue(w.observe(3_600, 10_000))
        assertNull(w.deletes(10_000))
        assertEquals(3_600_000L, w.deletes(10_000 + Disappear.SETTLE_MS))
        assertFalse(w.observe(3_600, 99_000))
        assertEquals(w, Disappear.Watch.parse(w.saved))
        assertTrue(w.observe(0, 99_000))
        assertNull(w.deletes(Long.MAX_VALUE))
        assertNull(Disappear.Watch.parse("x 1"))
    }
}
