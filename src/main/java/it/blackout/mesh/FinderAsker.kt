/*
 * Holds who asked to be found, when, and their optional battery level, and renders this as one
 * status line.
 */
package it.blackout.mesh

/** One member who asked to be found. */
class FinderAsker(val name: String, val askedTs: Long, val battery: Int?) {
    fun line(now: Long = System.currentTimeMillis()): String {
        // A null battery gives an empty suffix, so the line then ends after the time.
        val batt = battery?.let { " · 🔋 $it%" }.orEmpty()
        return "Asked ${ago(askedTs, now)}$batt"
    }
    companion object {
        fun of(p: Person) = FinderAsker(p.name, p.checkInTs, p.battery)
    }
}
