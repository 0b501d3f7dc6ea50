package it.blackout.mesh

/**
 * What links are up right now, with how many of each kind: phones in range,
 * connected relays, and whether a radio link is up.
 */
internal data class Links(
    val phones: Int,
    val relays: Int,
    val radio: Boolean,
) {
    /** Something on the mesh. */
    val any get() = phones > 0 || relays > 0 || radio

    companion object {
        /**
         * Each transport is read separately, so the result is not one atomic snapshot.
         */
        fun now(): Links {
            val eng = MeshEngine
            val phones = phonesInRange()
            // A missing relay transport counts as zero relays.
            val relays = eng.nostr?.connected ?: 0
            // Either radio transport being connected counts as the radio being up.
            val radio = (eng.lora?.connected ?: false) || (eng.meshcore?.connected ?: false)
            return Links(phones, relays, radio)
        }
    }
}

/** Phones on a direct link now, over Nearby, Bluetooth or Wi-Fi. */
internal fun phonesInRange(): Int = MeshEngine.linkedNodes().size
