package it.blackout.mesh

/** Decides which arrivals deserve a chirp. */
class Arrivals(known: Collection<String>) {
    private val known = HashSet(known)
    /**
     * played.add runs last, so a face seen in calm mode can still chirp later.
     */
    private val played = HashSet<String>()   // a chirp never repeats for a face

    /** True when [key] is a face we should announce. Silence in calm mode. */
    fun take(key: String): Boolean =
        !Motion.calm && key !in known && played.add(key)
}
