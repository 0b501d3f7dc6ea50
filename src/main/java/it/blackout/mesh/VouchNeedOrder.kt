package it.blackout.mesh

internal class VouchNeedOrder : Comparator<Need> {
    /**
     * Same order as CheckInNeedOrder, with earlier-declared constants first.
     */
    override fun compare(a: Need, b: Need): Int = compareValues(a.ordinal, b.ordinal)
}
