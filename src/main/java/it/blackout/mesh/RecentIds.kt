package it.blackout.mesh

/**
 * A bounded set of message ids already processed, so a repeated message is applied once.
 * It can be seeded with ids remembered from before.
 */
class RecentIds(private val max: Int, initial: Collection<String> = emptyList()) {

    private val set = LinkedHashSet<String>()

    init { initial.forEach(::add) }

    /**
     * Remember [id]. Returns false when it was already here, so the caller drops the duplicate.
     * A fresh id is kept and, once over the bound, the oldest ids are forgotten.
     */
    fun add(id: String): Boolean {
        if (!set.add(id)) return false
        while (set.size > max) set.remove(set.first())
        return true
    }

    fun contains(id: String): Boolean = set.contains(id)

    /** Forget [ids]. */
    fun removeAll(ids: Collection<String>) {
        set.removeAll(ids.toSet())
    }

    val size: Int get() = set.size

    fun toList(): List<String> = set.toList()
}
