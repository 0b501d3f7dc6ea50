package it.blackout.mesh

/** The keep/drop rule for the message store. */
object StoreCap {

    // The normal eviction pass goes through the kinds in this order.
    enum class Kind { UNREADABLE, DOOR, PUBLIC, GROUP }

    /**
     * size is counted in bytes against the byte budgets; ts orders age, lower is older.
     */
    class Entry(val id: String, val ts: Long, val size: Int, val kind: Kind)

    /** Budget for door material alone. */
    const val DOOR_BYTES: Long = 4L * 1024 * 1024
    const val DOOR_COUNT = 1000
    /** Budget for everything the store keeps. */
    const val MAX_BYTES: Long = 40L * 1024 * 1024
    const val MAX_COUNT = 20_000

    /** Ids to evict. Door material is cut to its own budget first, oldest first.
     *  Whatever remains is then cut to the total budget: UNREADABLE, then DOOR,
     *  then PUBLIC, then GROUP, with age breaking ties (oldest of a kind goes first). */
    fun overflow(
        entries: Collection<Entry>,
        maxBytes: Long = MAX_BYTES,
        maxCount: Int = MAX_COUNT,
        doorBytes: Long = DOOR_BYTES,
        doorCount: Int = DOOR_COUNT,
    ): List<String> {
        val evict = mutableListOf<String>()
        var doorByteSum = 0L
        var doorCt = 0
        for (e in entries) if (e.kind == Kind.DOOR) { doorByteSum += e.size; doorCt += 1 }
        if (doorByteSum > doorBytes || doorCt > doorCount) {
            // The id breaks ts ties, so the same store always gives the same eviction list.
            // Example: 1,200 door entries within the byte budget lose their 200 oldest.
            for (d in entries.filter { it.kind == Kind.DOOR }.sortedWith(compareBy({ it.ts }, { it.id }))) {
                if (doorByteSum <= doorBytes && doorCt <= doorCount) break
                evict += d.id
                doorByteSum -= d.size
                doorCt -= 1
            }
        }
        val gone = evict.toHashSet()
        // Door entries already evicted are left out, so they are not counted twice against the
        // total budget.
        val rest = if (gone.isEmpty()) entries else entries.filter { it.id !in gone }
        var bytes = rest.sumOf { it.size.toLong() }
        var count = rest.size
        // Inside both total budgets only the door evictions, if any, are returned.
        if (bytes <= maxBytes && count <= maxCount) return evict
        // Priority follows Kind's declaration order through ordinal, so reordering the enum
        // changes what goes first.
        for (e in rest.sortedWith(compareBy({ it.kind.ordinal }, { it.ts }, { it.id }))) {
            if (bytes <= maxBytes && count <= maxCount) break
            evict += e.id
            bytes -= e.size
            count -= 1
        }
        return evict
    }

    /** DOOR only when the material is neither mine nor a member's. */
    fun door(mine: Boolean, member: Boolean): Kind =
        if (mine || member) Kind.GROUP else Kind.DOOR

    /** A failed check (`false`) is UNREADABLE; otherwise PUBLIC when flagged, else GROUP. */
    fun received(ok: Boolean?, strict: Boolean = false): Kind =
        if (ok == false) Kind.UNREADABLE
        else if (strict) Kind.PUBLIC
        else Kind.GROUP

    /** Store name: the packet id for the first copy, the router key otherwise. */
    fun name(p: Packet, first: Boolean): String =
        if (first) p.id else MeshRouter.key(p)
    /** The packet id is the first 16 characters of a store name. */
    fun packetId(name: String): String = name.take(16)

    /** An entry held for someone, with the holder it counts against. */
    class Held(val id: String, val ts: Long, val holder: String, val own: Boolean = false)

    /** Ids to drop so that at most `max` entries stay. Entries of others go first:
     *  holders above a quarter of `max` give up their oldest, largest holder first,
     *  then the oldest overall; own entries only when nothing else is left. */
    fun everyone(entries: Collection<Held>, max: Int): List<String> {
        // Example: 120 entries with max 100 gives 20 to drop.
        var excess = entries.size - max
        if (excess <= 0) return emptyList()
        val order = compareBy<Held>({ it.ts }, { it.id })
        val others = entries.filter { !it.own }.sortedWith(order)
        val byHolder = HashMap<String, ArrayDeque<Held>>()
        for (h in others) byHolder.getOrPut(h.holder) { ArrayDeque() }.addLast(h)
        // Example: max 100 makes holders with more than 25 entries heavy. The copied map holds the
        // same deques as byHolder, so removals show through both.
        val heavy = HashMap(byHolder.filterValues { it.size > max / 4 })
        val evict = ArrayList<String>()
        val taken = HashSet<String>()
        var next = 0
        // Only entries of others are taken in this loop; the second bound stops it once all of
        // them are gone.
        while (excess > 0 && evict.size < others.size) {
            // The holder with the most entries goes first; equal counts go to the greater key.
            val top = heavy.entries.maxWithOrNull(
                compareBy<Map.Entry<String, ArrayDeque<Held>>>({ it.value.size }, { it.key })
            )
            val h: Held
            if (top != null) {
                h = top.value.removeFirst()
                // A holder leaves the heavy set once it is down to a quarter of max.
                if (top.value.size <= max / 4) heavy.remove(top.key)
            } else {
                // Skip entries already dropped through their heavy holder.
                while (others[next].id in taken) next++
                h = others[next]
                byHolder[h.holder]?.removeFirst()
            }
            taken += h.id
            evict += h.id
            excess--
        }
        if (excess > 0) {
            // Own entries go oldest first, and only as many as are still over.
            entries.filter { it.own }.sortedWith(order).take(excess).mapTo(evict) { it.id }
        }
        return evict
    }

    /** Door material over twice its budget. */
    fun doorFull(count: Int, bytes: Long): Boolean =
        count > 2000 || bytes > 8L * 1024 * 1024
}
