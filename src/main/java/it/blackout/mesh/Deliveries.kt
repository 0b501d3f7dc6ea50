package it.blackout.mesh

import java.util.HashMap

class Deliveries {
    // message id -> group it was sent in (so a receipt in another group can't match)
    private val groups = HashMap<String, String>()
    // message id -> distinct readers, sorted by receipt time
    private val byMessage = HashMap<String, MutableList<Reader>>()

    fun readers(messageId: String): List<Reader> {
        // Returns a copy, so a later replace or sort does not change what the caller holds.
        return byMessage[messageId]?.toList() ?: emptyList()
    }

    fun sent(group: String, messageId: String) {
        // The first group recorded for an id is kept.
        groups.putIfAbsent(messageId, group)
    }

    fun add(group: String, r: Message) {
        for (e in Receipt.entries(r.text)) {
            // Also skips ids never passed to sent, since their group is null.
            if (groups[e.id] != group) continue // receipt from another group -> ignore
            val list = byMessage.getOrPut(e.id) { mutableListOf() }
            val read = Reader(r.sender, r.name, r.ts, e.note)
            when (val i = list.indexOfFirst { it.id == r.sender }) {
                -1 -> list.add(read)
                else -> {
                    // keep only the earliest receipt per reader
                    if (r.ts >= list[i].ts) continue
                    list[i] = read
                }
            }
            // Re-sorts after an add or replace, so the list stays ordered by receipt time.
            if (list.size > 1) list.sortBy { it.ts }
        }
    }

    fun forget(ids: Collection<String>) {
        for (id in ids) { groups.remove(id); byMessage.remove(id) }
    }
}
