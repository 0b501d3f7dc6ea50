package it.blackout.mesh

/**
 * How many Board connections one client address may hold, and how many all clients
 * together may hold.
 */
class BoardDoor(private val perClient: Int, private val inAll: Int = Int.MAX_VALUE) {
    private val held = HashMap<String, Int>()
    private var total = 0

    @get:Synchronized val clients: Int get() = held.size

    /** Whether this address may have the seat - and it does, if so. */
    @Synchronized fun enter(client: String): Boolean {
        // An address with no entry holds no seats.
        val n = held[client] ?: 0
        // Refused once the client holds its own share or all seats are taken.
        if (n >= perClient || total >= inAll) return false
        held[client] = n + 1; total++
        return true
    }

    @Synchronized fun leave(client: String) {
        // Leaving for an address that holds nothing changes no count, so an extra leave cannot
        // push total below zero.
        val n = held[client] ?: return
        if (n > 1) held[client] = n - 1 else held.remove(client)
        total--
    }
}
