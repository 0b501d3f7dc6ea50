package it.blackout.mesh

internal class CheckInNeedOrder : Comparator<Need> {
    /**
     * Orders needs by the declaration order of the Need constants.
     */
    override fun compare(a: Need, b: Need): Int = compareValues(a.ordinal, b.ordinal)
}
