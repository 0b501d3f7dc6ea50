package it.blackout.mesh

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Counts down the fifteen seconds that notes get to leave (see
 * [MeshEngine.noteLeft]) before the wait ends and its callback runs.
 */
object Telling {
    /** Set once erase takes over; a plain wait is then refused. */
    @Volatile var erasing = false
        private set
    /** Seconds left; null while nobody waits. The alert reads it once a second. */
    var left by mutableStateOf<Int?>(null)
        private set

    private val main = Handler(Looper.getMainLooper())
    private var done: ((Set<String>) -> Unit)? = null
    private var forErase = false
    private var notes: List<String> = emptyList()
    private var started = 0L

    /** Erase takes over the notes of a plain wait; that wait's callback is dropped. */
    @Synchronized fun takeOver(): List<String> {
        // This is set even when there is nothing to take over, so plain waits stay refused until
        // dryRunOver.
        erasing = true
        // An erase wait is never taken over.
        if (done == null || forErase) return emptyList()
        val taken = notes
        main.removeCallbacks(tick)
        done = null
        left = null
        notes = emptyList()
        return taken
    }

    fun dryRunOver() { erasing = false }
    /** Someone is waiting for notes to leave. */
    val waiting: Boolean
        @Synchronized get() = done != null

    @Synchronized fun wait(ids: List<String>, erase: Boolean = false,
             then: (Set<String>) -> Unit) {
        // While erasing, a plain wait is dropped and its callback never runs.
        if (erasing && !erase) return
        // A previous wait ends first, and its callback gets the notes gone by then.
        end()
        notes = ids
        done = then
        forErase = erase
        started = System.nanoTime()
        left = LeaveNote.WAIT_SECONDS
        main.post(tick)
    }
    fun now() { end() }
    /** Coming back to the front ends an erase wait at once. */
    fun backInFront() {
        val erase = synchronized(this) { forErase }
        if (erase) end()
    }

    private fun gone(): Set<String> =
        notes.filter { MeshEngine.noteLeft(it) }.toSet()

    private val tick = object : Runnable {
        override fun run() {
            // This polls four times a second until check reports the end.
            if (check()) main.postDelayed(this, 250L)
        }
    }

    private fun check(): Boolean {
        val ended = synchronized(this) {
            // already ended: tick may still be queued.
            done ?: return false
            // Example: 4,200 ms waited leaves 15 − 4 = 11 seconds shown.
            val waited = (System.nanoTime() - started) / 1_000_000
            val seconds = (LeaveNote.WAIT_SECONDS - (waited / 1000).toInt()).coerceAtLeast(0)
            // Written only on change, though the tick runs every 250 ms.
            if (left != seconds) left = seconds
            // The wait ends once every note has left or 15 s have passed.
            gone().size == notes.size || waited >= 15_000
        }
        // ended outside the lock
        if (ended) end()
        return !ended
    }

    private fun end() {
        val (end, gone) = synchronized(this) {
            // With no wait running, this does nothing.
            val end = done ?: return
            val gone = gone()
            main.removeCallbacks(tick)
            done = null
            left = null
            notes = emptyList()
            forErase = false
            end to gone
        }
        // The callback runs later on the main looper, never under the lock.
        main.post { end(gone) }
    }
}
