package it.blackout.mesh

// posts, clears and schedules quiet alerts
interface QuietOut {
    fun post(a: QuietAlert)
    /**
     * Clears the posted alerts with these ids.
     */
    fun take(ids: Collection<String>)

    // schedules the alerts still to come
    fun arm(coming: List<QuietAlert>)
}
