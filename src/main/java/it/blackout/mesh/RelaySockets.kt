package it.blackout.mesh

/**
 * The relay sockets, one per host. All access shares one lock so the
 * check-then-connect sequence is atomic.
 */
class RelaySockets<S : Any> {
    private val byRelay = HashMap<String, S>()
    private var closed = false

    /** Open a socket unless the host has a live one — or after [close]. */
    @Synchronized
    fun connect(relay: String, open: () -> S): Boolean {
        if (closed || byRelay.containsKey(relay)) return false
        // open() runs under the lock. If it throws, nothing is recorded.
        byRelay[relay] = open()
        return true
    }

    /**
     * Identity comparison, so a stale socket never matches a newer one for the same host.
     */
    @Synchronized
    fun tracks(relay: String, s: S): Boolean = byRelay[relay] === s

    /** Forget [s] if it is still the socket tracked for [relay]. */
    @Synchronized
    fun lost(relay: String, s: S): Boolean =
        if (byRelay[relay] === s) { byRelay.remove(relay); true } else false

    @Synchronized fun all(): List<S> = byRelay.values.toList()
    @Synchronized fun size() = byRelay.size

    /** Shutdown: refuse further connects and hand back every tracked socket. */
    @Synchronized
    fun close(): List<S> {
        // After this, connect always returns false.
        closed = true
        return byRelay.values.toList().also { byRelay.clear() }
    }
}
