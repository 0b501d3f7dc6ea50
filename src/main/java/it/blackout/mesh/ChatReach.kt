package it.blackout.mesh

/**
 * What the conversation says about how its words will travel.
 */
object ChatReach {
    const val SAVED = "Saved. It goes out when a phone or the internet is in reach."

    /** The reach bar over a conversation: who it will travel through right now. */
    fun line(phones: Int, relays: Int, radio: Boolean): String = when {
        // Phones come first; relays only add " · online" and the radio goes unmentioned.
        phones > 0 -> (if (phones == 1) "1 phone in reach" else "$phones phones in reach") +
            if (relays > 0) " · online" else ""
        relays > 0 -> "Online · $relays ${if (relays == 1) "relay" else "relays"}"
        radio -> "LoRa radio linked"
        else -> "No one in reach right now"
    }

    /** The line read right after a question leaves: sent, or waiting for a phone in reach. */
    fun asked(to: String?, inReach: Boolean): String {
        val subject = "the question" + (to?.let { " to $it" } ?: "")
        // Here the subject leads the sentence, so its first letter is raised.
        return if (inReach) "Sent $subject" else "${subject.replaceFirstChar { it.uppercaseChar() }} waits for a phone in reach"
    }
}
