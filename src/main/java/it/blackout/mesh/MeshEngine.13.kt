package it.blackout.mesh

import android.content.Context

// This file shows part of the MeshEngine object: message posting and sealing, reactions,
// journeys, the visible-message helpers and the battery and shutdown helpers. The rest of
// the object is declared in other parts. Members used here, declared elsewhere:
//   the engine's state (active, others, publicKeys, activeCode, leaving, stopped, app, ble,
//   nostr, wifi, router, waiting, messages, messageIds, deliveries, reactions, kept, ids,
//   receiptIds, mine, myReceipts, handedOff, handedOffOver, linkId, deviceId, name)
//   fun setInternet(on: Boolean)
//   fun keys(code: String, z: Boolean = <default>): Keys?
//   fun leavingOf(k: Keys): LeaveBook?
//   fun saveMessageKeys(k: Keys)
//   fun held(code: String?): Keys?
//   fun introIfDue(k: Keys, writing: Boolean)
//   fun groupId(code: String?): String?
//   fun save(p: Packet, kind: StoreCap.Kind, at: Long = <default>): String
//   fun GroupCrypto.packet(id: String, ts: Long, cipher: ByteArray): Packet
//   fun remember(id: String, k: Keys, opened: GroupCrypto.Opened)
//   fun filtered(m: Message): Message
//   fun flushAcks()
//   fun notifyUi(): Boolean
//   fun quietApply(k: Keys, sender: String, id: String, mark: String, ts: Long, effect: QuietClock.Effect, text: String)
object MeshEngine {

    /** Drops rows of other members that their group's leave book hides. */
    private fun shown(all: List<Message>): List<Message> {
        val books = HashMap<String, LeaveBook?>()
        // One leave book per group, looked up once; null when the group has none worth checking.
        fun book(code: String?): LeaveBook? = books.getOrPut(code ?: "") {
            // A public group or an empty book caches as null, and its rows always pass. A null
            // code shares the cache slot of an empty one.
            held(code)?.takeUnless { it.isPublic() }?.let { leavingOf(it) }?.takeUnless { it.isEmpty() }
        }
        return all.filter { m ->
            m.public || m.sender == deviceId || book(m.group)?.hides(m.sender, m.ts) != true
        }
    }

    /** Whether we are the only admin of a group that still has other members. */
    fun onlyAdmin(code: String): Boolean {
        val k = held(code) ?: return false
        // A group with no current epoch has no admins to check.
        val epoch = k.ring.currentOrNull() ?: return false
        if (k.isPublic() || k.removed || !epoch.admins.contains(k.me)) return false
        val others = epoch.members.filter { it != k.me }
        // If we are alone in the group, leaving orphans no one, so this is not reported as being
        // the only admin.
        if (others.isEmpty()) return false
        return others.none { epoch.admins.contains(it) }
    }

    /** Where one of our sent messages has got to. */
    class Journeyed(
        val steps: List<Journey.Step>,
        val carried: Boolean,
        val confirmed: Boolean,
    )

    private class Waiting(val from: String, val text: String, val photo: ByteArray?, val voice: ByteArray? = null)

    /**
     * Seals one message for a group, or signs it for the public board, then stores,
     * shows and publishes it. Returns whether the packet fits a Meshtastic frame.
     */
    private fun post(board: Boolean, from: String, text: String, publicMsg: Boolean, photo: ByteArray?, to: String?, replyTo: Message?, voice: ByteArray?, clock: Long?, at: Long?): Boolean {
        /**
         * Every early exit returns true, so a message that was never sent is not reported as too
         * big.
         */
        if (stopped) return true // it was shut down — never reopen a channel
        if (voice != null && (publicMsg || board)) return true // voice is for sealed groups only
        if (clock != null && (publicMsg || board)) return true // a timer only runs in a sealed group
        val engineRouter = router ?: return true // nobody is listening — nothing to send over
        val now = at ?: System.currentTimeMillis()
        val activeCode = to ?: MeshEngine.activeCode
        if (!publicMsg && (activeCode.isEmpty() || activeCode == leaving)) return true
        /**
         * Among groups, the active one is preferred, then one already in others, and only then a
         * fresh keys lookup.
         */
        val active = if (publicMsg) null else MeshEngine.active?.takeIf { it.code == activeCode } ?: others.firstOrNull { it.code == activeCode } ?: keys(activeCode)
        val target = (if (publicMsg) publicKeys else active) ?: return true
        if (!publicMsg && target.removed) return true // we were removed from the group
        /**
         * A timer change is dropped, not queued, while we are not yet joined or are leaving.
         */
        if (clock != null && (!target.joined || activeCode == leaving)) return true
        // Not joined yet: hold the message until we are.
        if (!publicMsg && !target.joined) {
            synchronized(waiting) { waiting.getOrPut(target.id) { ArrayList() }.add(Waiting(from, text, photo, voice)) }
            return true
        }
        introIfDue(target, true)
        val (id, packet, shown) = synchronized(messages) {
            val cr = target.group
            val pid = Packet.newId(cr.mailbox)
            val wire = if (board) "web-${target.me}" else target.me
            val about = if (publicMsg || board || clock != null) null else replyTo?.let { About.target(it, target.code) }?.let { About.Reply(it) }
            // The finder note rides only when it is wanted and the setting allows it.
            val telling = clock == null && FinderNote.wanted(text, publicMsg, board, photo != null, voice != null, about != null)
            val forMe = if (telling) app?.let { FinderPrefs.writes(it) } == true else false
            val note = if (forMe) FinderNote.field(linkId) else null
            val timed = clock?.let(QuietClock::field)
            val (cipher, shownAs) = sealOne(target, cr, publicMsg, pid, now, wire, from, text, photo, about, voice, timed, note)
            val p = cr.packet(pid, now, cipher)
            // Group messages are also kept for expiry.
            if (publicMsg) save(p, StoreCap.Kind.PUBLIC) else {
                save(p, StoreCap.Kind.GROUP, at = -1L)
                kept[pid] = KeepLess.Held(-1L, p.ts, target.id)
            }
            val by = if (board) wire else deviceId
            val what = if (publicMsg) null else photo
            val backed = if (publicMsg) null else active?.code
            val aim = if (publicMsg) null else voice
            val meaning = if (publicMsg || board || clock == null) null else Notice.Clock(clock)
            val shown = Message(pid, now, by, from, text, publicMsg, what, backed, about = about, target = shownAs, voice = aim, notice = meaning)
            // Only public rows pass through filtered before they are shown.
            messages.add(if (publicMsg) filtered(shown) else shown)
            messageIds.add(pid)
            if (!publicMsg) deliveries.sent(target.id, pid)
            // Public and board posts give no target, so no quiet-clock effect is applied for them.
            Triple(pid, p, if (publicMsg || board) null else shownAs to shown)
        }
        /**
         * Board posts are not recorded as ours.
         */
        if (!board) synchronized(ids) { mine.add(id) }
        // A timer change we send takes effect here at once.
        shown?.let { (aimed, message) ->
            QuietClock.effect(message)?.let { quietApply(target, target.me, id.take(16), aimed?.mark ?: "", now, it, text) }
        }
        engineRouter.publish(packet, if (board) "board" else "")
        notifyUi()
        /**
         * The packet is published whether or not it fits. Only the returned value reports the
         * size.
         */
        return Meshtastic.fits(packet)
    }

    /**
     * Seals one message: with a one-time message key when one is available, otherwise
     * with the group key (plainly signed for the public board). Returns the cipher and
     * the message's target, when it could be read back.
     */
    private fun sealOne(
        k: Keys, cr: GroupCrypto, z: Boolean, id: String, ts: Long, wire: String,
        from: String, text: String, photo: ByteArray?, about: About? = null,
        talk: ByteArray? = null,
        quiet: ByteArray? = null,
        note: ByteArray? = null,
    ): Pair<ByteArray, About.Target?> {
        var shown: About.Target? = null
        val ring = if (z) null else k.ring.currentOrNull()
        val chain = ring?.messageKeys
        // At is -1 when we hold no slot in the chain. Then no step is taken and the message falls
        // back to the group-key seal below.
        val at = if (chain != null) chain.index(k.me) else -1
        val step = if (chain != null && at >= 0) chain.takeNext() else null
        val key = if (chain != null && step != null) chain.key(at, step) else null
        // A given quiet-clock field wins; otherwise the finder note rides on plain group messages only.
        val shipped = quiet
            ?: note?.takeIf { about == null && !z }?.let { FinderNote.radioFirst(it, wire, from, text, key != null) }
        val cipher = if (ring != null && chain != null && step != null && key != null) {
            val first = cr.sealWith(key, at, step, id, ts, wire, from, text, photo, reply = about, talk = talk, quiet = shipped) { k.sign(it) }
            // Read it straight back to remember what we sent.
            val mine = cr.openWith(key, at, step, Packet(id, ts, 0, first), ts)
            mine?.let {
                it.leaf = Leaf(ring, at, step)
                remember(id, k, it)
                shown = About.Target.of(it)
            }
            // The step is forgotten even when the read-back failed, so a message key is never used
            // twice. It is then persisted so the step stays spent after a restart.
            chain.forget(at, step)
            saveMessageKeys(k)
            first
        } else {
            // Signed public board posts never carry a photo, reply, voice or quiet field, even
            // when they are given.
            val sealed = cr.seal(id, ts, wire, from, text, photo = if (z) null else photo, about = if (z) null else about, voice = if (z) null else talk, quiet = if (z) null else shipped) { k.sign(it) }
            if (!z) shown = cr.openSigned(Packet(id, ts, 0, sealed))?.let { About.Target.of(it) }
            sealed
        }
        return cipher to shown
    }

    /** Whether a reply or reaction can be sent to this message. */
    fun canAnswer(m: Message): Boolean {
        val k = held(m.group) ?: return false
        return !k.isPublic() && !k.removed && k.joined && !stopped && About.target(m, k.code) != null
    }

    /** The reaction chips shown under a message. */
    fun chips(m: Message): List<Reactions.Chip> {
        val target = About.target(m, m.group) ?: return emptyList()
        val g = groupId(m.group) ?: return emptyList()
        // Reactions from blocked senders are hidden.
        val blocked = app?.let { Moderation.blocked(it).keys } ?: emptySet()
        synchronized(messages) {
            return reactions.chips(g, target.key, deviceId) { blocked.isNotEmpty() && Blocks.hides(blocked, g, it) }
        }
    }

    /** Reacts with an emoji; sending the same one again takes it back. */
    fun react(m: Message, emoji: String) {
        if (stopped || !canAnswer(m) || !ReactionList.sendable(emoji)) return
        val engineRouter = router ?: return
        val k = held(m.group) ?: return
        val target = About.target(m, k.code) ?: return
        introIfDue(k, true)
        val pkt = synchronized(messages) {
            val stood = reactions.mine(k.id, target.key, deviceId)
            // The same emoji again takes the reaction back.
            val next = emoji.takeUnless { stood?.text == it }.orEmpty()
            val cr = k.group
            val id = Packet.newId(cr.mailbox)
            // Always newer than our previous reaction, whatever the clock says.
            val ts = maxOf(System.currentTimeMillis(), (stood?.ts ?: 0L) + 1)
            val cipher = sealOne(k, cr, false, id, ts, k.me, name, next, null, About.Reaction(target)).first
            val p = cr.packet(id, ts, cipher)
            val key = MeshRouter.key(p)
            // The ids lock is taken inside the messages lock here. Other code must never take them
            // in the reverse order.
            synchronized(ids) {
                myReceipts.add(id)
                receiptIds.add(key)
            }
            save(p, StoreCap.Kind.GROUP, at = -1L)
            kept[id] = KeepLess.Held(-1L, p.ts, k.id)
            // The entry is added locally at once, so the chips update without waiting for the
            // packet to come back.
            reactions.add(id, Reactions.Entry(k.id, target.key, deviceId, next, ts, id))
            p
        }
        engineRouter.publish(pkt)
        notifyUi()
    }

    /**
     * Where one of our messages stands. Null for anything not ours, and always for
     * the public board.
     */
    fun journey(m: Message, now: Long = System.currentTimeMillis()): Journeyed? {
        if (m.sender != deviceId || m.public) return null
        val readers = synchronized(messages) { deliveries.readers(m.id) }
        val (carried, gone) = synchronized(ids) { handedOff.contains(m.id) to handedOffOver[m.id]?.let { Journey.Left.parse(it) } }
        // A message counts as confirmed as soon as it has any reader.
        return Journeyed(Journey.steps(m.ts, carried, gone, readers, now), Journey.wasCarried(readers), readers.isNotEmpty())
    }

    /** Every loaded row of one group. */
    fun groupRows(code: String): List<Message> =
        synchronized(messages) { messages.filter { !it.public && it.group == code } }

    /** The active group's rows and the public board, as shown. */
    fun snapshot(): List<Message> {
        // The code is read once, so the filter compares against a single value.
        val active = activeCode
        return shown(synchronized(messages) { messages.filter { it.public || it.group == active } })
    }

    /** Every loaded row, as shown. */
    fun snapshotAll(): List<Message> = shown(synchronized(messages) { messages.toList() })

    /** Whether battery saver is on. */
    fun batterySaver(c: Context): Boolean =
        c.getSharedPreferences("mesh", Context.MODE_PRIVATE).getBoolean("batterySaver", false)

    fun setBatterySaver(on: Boolean) {
        if (stopped) return
        val a = app ?: return
        a.getSharedPreferences("mesh", Context.MODE_PRIVATE).edit().putBoolean("batterySaver", on).apply()
        ble?.setSaver(on)
        // Reapply the internet link when it is running.
        if (nostr != null) setInternet(true)
        notifyUi()
    }

    /** Stops the internet and Wi-Fi links and Tor. */
    fun shutdown() {
        // Pending acks are flushed before the links they would go out on are stopped.
        flushAcks()
        nostr?.stop(); nostr = null
        wifi?.stop(); wifi = null
        app?.let { Tor.stop(it) }
    }

    /** Whether this group can be told something right now. */
    fun canTell(code: String): Boolean {
        val k = held(code) ?: return false
        // These are the same conditions that make post drop a sealed message.
        return !stopped && router != null && !k.isPublic() && !k.removed && k.joined && code != leaving
    }

}
