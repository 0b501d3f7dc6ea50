package it.blackout.mesh

import android.content.Context

/**
 * What the security sheet of a group shows, worked out from the data the
 * engine already holds, with no Activity behind it.
 */
object GroupSecurity {

    /** The title of the Tor line. */
    const val TOR = "Connect through Tor"

    /**
     * @param justChanged the key row says "Changed just now" instead of the
     *   key's age, and offers no new key.
     */
    fun lines(
        c: Context,
        g: SavedGroup,
        justChanged: Boolean = false,
        now: Long = System.currentTimeMillis(),
    ): List<SecurityLine> {
        val code = g.code
        val linked = MeshEngine.otherMembers(code)
        // Only first is passed to isChecked. The seconds of the unchecked pairs are what
        // SecurityWords.people lists.
        val unchecked = linked.filter { !MeshEngine.isChecked(code, it.first) }
        // A phone removed from the group counts as outside it, whatever
        // keySince() still holds.
        val keySince = MeshEngine.keySince(code)?.takeUnless { MeshEngine.removed(code) }
        // Without nostr the Tor line reports the internet as off, unflagged, and offers no switch.
        val transport = MeshEngine.nostr != null

        // listOfNotNull drops the people and key lines when keySince is null. inGroup() relies on
        // exactly that.
        return listOfNotNull(
            // Hidden outside the group. "0 of 0 checked" reads like a
            // failure.
            keySince?.let {
                // Highlighted only when there is at least one other member and all are checked.
                // With nobody else linked, nothing is highlighted.
                SecurityLine(
                    key = "people", icon = R.drawable.ic_group, title = "People checked",
                    text = SecurityWords.people(linked.size, unchecked.map { p -> p.second }),
                    flagged = unchecked.isNotEmpty(),
                    button = if (unchecked.isNotEmpty()) "Check" else null,
                    ok = linked.isNotEmpty() && unchecked.isEmpty(),
                )
            },

            keySince?.let {
                // `it` is keySince. The age flag still comes from keyOld while justChanged hides
                // the age text.
                SecurityLine(
                    key = "key", icon = R.drawable.ic_key, title = "Group key",
                    text = if (justChanged) "Changed just now"
                            else SecurityWords.keyAge(it, now),
                    flagged = SecurityWords.keyOld(it, now),
                    // No button right after a change, or where this phone
                    // may not make a key.
                    button = "New key".takeUnless { justChanged || !MeshEngine.canMakeKey(code) },
                )
            },

            SecurityLine(
                key = "pq", icon = R.drawable.ic_lock, title = "Quantum-safe keys",
                text = "On, always", flagged = false,
            ),

            if (!transport) {
                SecurityLine(
                    key = "tor", icon = R.drawable.ic_public, title = TOR,
                    text = "The internet is off", flagged = false,
                )
            } else if (Tor.enabled(c)) {
                SecurityLine(key = "tor", icon = R.drawable.ic_public,
                    title = TOR, text = "On", flagged = false)
            } else {
                // Of the three Tor states only this one is flagged, so it alone adds to flagged().
                SecurityLine(key = "tor", icon = R.drawable.ic_public,
                    title = TOR, text = "Off", flagged = true, button = "Switch on")
            },

            timerLine(code, inGroup = keySince != null, HighRisk.on(c)),

            SecurityLine(
                key = "invite", icon = R.drawable.ic_link, title = "Invite",
                text = if (MeshEngine.inviteClosed(code)) "Closed. The old code no longer works."
                        else "Open. Anyone with the code can ask to join.",
                flagged = false,
            ),
        )
    }

    private fun timerLine(code: String, inGroup: Boolean, highRisk: Boolean): SecurityLine {
        // Outside the group there is no timer to read, so it shows as off.
        val held = if (inGroup) MeshEngine.timer(code) else Keyring.Timer(0, null)
        // canSetTimer is only asked inside the group.
        val canChange = inGroup && MeshEngine.canSetTimer(code)
        val seconds = held.seconds
        // Highlighted when this phone can't change the timer and none is set (null or 0).
        return SecurityLine(
            key = "gone", icon = R.drawable.ic_schedule, title = "Messages disappear",
            text = GroupTimer.securityLine(seconds, held.by, highRisk, Here.device),
            flagged = false,
            button = if (canChange) "Change" else null,
            ok = !canChange && (seconds ?: 0) <= 0,
            // Only when a timer is set.
            explain = seconds?.takeIf { it > 0 }?.let(GroupTimer::explainer),
        )
    }

    /** How many lines are flagged. 0 means nothing. */
    fun flagged(lines: List<SecurityLine>) = lines.count { it.flagged }

    /** Whether this phone is in the group, which is when the people line
     *  is shown. */
    fun inGroup(lines: List<SecurityLine>) = lines.any { it.key == "people" }

    /** One line on how it stands. Outside the group it says that instead,
     *  with its own wording for a phone that was removed. */
    fun verdict(lines: List<SecurityLine>, removed: Boolean): String =
        if (inGroup(lines))
            /**
             * inGroup() looks for the key "people". Renaming that key here or in lines() changes
             * every verdict to the outside wording.
             */
            SecurityWords.verdict(flagged(lines))
        else
            SecurityWords.outside(removed)

    /** In the group, and nothing is flagged. */
    fun allFine(lines: List<SecurityLine>) = inGroup(lines) && flagged(lines) == 0
}
