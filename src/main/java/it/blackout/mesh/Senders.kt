package it.blackout.mesh

/**
 * Names a sender for a display line.
 */
object Senders {

    /**
     * Whether [s] has the form of a member id: sixteen lowercase hex digits.
     */
    fun isMemberId(s: String): Boolean = s.length == 16 && s.all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * The name a line signed as [wire] is shown under: [device] when [wire]
     * is [me], [wire] itself when it is a member id (also behind a "web-"
     * prefix), and null when it is [device] or no member id.
     */
    fun shown(wire: String, me: String, device: String): String? = when {
        // Checked first, so a device name shaped like a member id still gives null.
        wire == device -> null
        !isMemberId(wire.removePrefix("web-")) -> null
        // Compared with the whole wire, so "web-" plus me shows the wire, not device.
        wire == me -> device
        else -> wire
    }
}
