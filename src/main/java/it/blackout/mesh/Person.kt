package it.blackout.mesh

/** A person tracked through their parsed check-ins. [id] is the sender id for the people you
 *  reached directly, or `report:<name>` for a subject only ever reported on ([reportedBy]
 *  names the reporter). */
data class Person(
    val id: String,
    val name: String,
    val lastTs: Long,
    val checkIn: CheckIn? = null,
    val checkInTs: Long = 0,
    val battery: Int? = null,
    val spot: Spot? = null,
    val spotTs: Long = 0,
    val needs: Set<Need> = emptySet(),
    val people: Int? = null,
    val reportedBy: String? = null,
    /** The sender id of the latest vouch's reporter. */
    val reporterId: String? = null,
    /** The finder of this person's own verified HELP check-in sent in a non-public group.
     *  Null otherwise. */
    val finder: String? = null,
) {
    val isReport: Boolean get() = reportedBy != null

    companion object {
        /** Id prefix for a reported person. */
        const val REPORT_ID = "report:"

        /** Every person, urgent first, then newest first, from the log of received messages.
         *  Pure function of the message log. */
        fun all(messages: List<Message>, me: String): List<Person> {
            val direct = mutableMapOf<String, Person>()
            val reported = mutableMapOf<String, Person>()   // keyed REPORT_ID + vouch key
            for (m in messages) {
                // Public feeds aren't tracked; neither are web clients.
                if (m.public || m.sender.startsWith("web-")) continue

                // A report vouches for another person. Needs/people are part of the vouch —
                // the latest check-in updates them all at once, whatever remains unknown is
                // unknown — but the map pin is independent: the latest *located* item sets
                // it, so history without a spot reference never unpins a location.
                Vouch.of(m.text)?.let { vouch ->
                    val id = REPORT_ID + Vouch.key(vouch.subject)
                    // A new entry has checkInTs and spotTs of 0, so its first vouch sets status
                    // and pin unless the message timestamp is negative.
                    var p = reported[id] ?: Person(id = id, name = vouch.subject, lastTs = m.ts)
                    // With equal timestamps the message later in the log wins, since the check is
                    // `>=` rather than `>`.
                    if (m.ts >= p.checkInTs) {
                        p = p.copy(name = vouch.subject, lastTs = maxOf(p.lastTs, m.ts),
                            checkIn = vouch.status,
                            checkInTs = m.ts, needs = vouch.needs, people = vouch.people,
                            reportedBy = m.name, reporterId = m.sender)
                    }
                    // Located items carry their own timestamp: a vouch that merely updates the
                    // status must not let its (older) location win over a newer pin.
                    vouch.spot?.let {
                        if (m.ts >= p.spotTs) {
                            p = p.copy(spot = it, spotTs = m.ts)
                        }
                    }
                    reported[id] = p
                }
                // Own messages don't tick your own status, but they do vouch — above.
                if (m.sender == me) continue

                // Your own messages have already left the loop, so you appear only as a report
                // subject.
                var p = direct[m.sender] ?: Person(id = m.sender, name = m.name, lastTs = m.ts)
                // An older message arriving late doesn't rewind the name or lastTs. Its check-in
                // and spot are still judged against their own timestamps below.
                if (m.ts >= p.lastTs) p = p.copy(name = m.name, lastTs = m.ts)

                CheckIn.of(m.text)?.let { status ->
                    if (m.ts >= p.checkInTs) p = p.copy(
                        checkIn = status, checkInTs = m.ts,
                        battery = CheckIn.battery(m.text),
                        needs = CheckIn.needs(m.text),
                        people = CheckIn.people(m.text),
                        // Finder only for a HELP, only in a non-public group, only if the
                        // badge is verified.
                        finder = m.finder?.takeIf {
                            status == CheckIn.HELP && m.verified && !m.public && m.group != null
                        },
                    )
                }
                CheckIn.spot(m.text)?.let {
                    if (m.ts >= p.spotTs) p = p.copy(spot = it, spotTs = m.ts)
                }
                direct[m.sender] = p
            }
            // A person's own check-in at least as fresh as a report about them hides that
            // report: their messages are already in the list.
            val confirmedTs = HashMap<String, Long>()
            for (p in direct.values) {
                if (p.checkIn == null) continue
                // Reports are matched by the subject's name through Vouch.key, not by sender id.
                // When several direct people share a key, the newest check-in among them counts.
                confirmedTs.merge(REPORT_ID + Vouch.key(p.name), p.checkInTs, ::maxOf)
            }
            val unconfirmed = reported.values
                .filterNot { (confirmedTs[it.id] ?: Long.MIN_VALUE) >= it.checkInTs }
            return (direct.values + unconfirmed).sortedWith(
                // Urgent first, then recency.
                compareByDescending<Person> { it.checkIn == CheckIn.HELP }
                    .thenByDescending { it.lastTs })
        }
    }
}
