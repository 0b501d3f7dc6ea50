package it.blackout.mesh

/** What a link dial shows: [on] fills it, [live] (something flows) lights its dot, [word] says its state. */
data class Dial(val on: Boolean, val word: String, val live: Boolean = false)

/** The link dials' states, from what each link reports. */
object Dials {
    private fun count(n: Int, one: String, many: String) = if (n == 1) "1 $one" else "$n $many"

    /** Bluetooth: [allowed] by the permissions, [on] in the phone, with [count] phones linked. */
    fun bluetooth(allowed: Boolean, on: Boolean, count: Int): Dial = when {
        !allowed -> Dial(false, "Not allowed")
        !on -> Dial(false, "Off")
        count > 0 -> Dial(true, count(count, "phone", "phones"), live = true)
        else -> Dial(true, "Looking")
    }

    /** Wi-Fi links: [on], with [links] up. */
    fun wifi(on: Boolean, links: Int): Dial = when {
        !on -> Dial(false, "Off")
        links > 0 -> Dial(true, count(links, "link", "links"), live = true)
        else -> Dial(true, "Looking")
    }

    /** The broadcast radio: [paired] with the app, [connected] now. */
    fun radio(paired: Boolean, connected: Boolean): Dial = when {
        connected -> Dial(true, "Linked", live = true)
        paired -> Dial(true, "Not in reach")
        else -> Dial(false, "Not paired")
    }

    /** The internet: [on], with [relays] connected, [tor] when through Tor. */
    fun internet(on: Boolean, relays: Int, tor: Boolean): Dial = when {
        !on -> Dial(false, "Off")
        relays > 0 -> Dial(true, count(relays, "relay", "relays") + if (tor) " · Tor" else "", live = true)
        else -> Dial(true, if (tor) "Connecting · Tor" else "Connecting")
    }
}
