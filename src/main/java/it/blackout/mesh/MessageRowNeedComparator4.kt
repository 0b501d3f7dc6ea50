package it.blackout.mesh

internal class MessageRowNeedComparator4 : Comparator<Need> {
    /**
     * Same order as MessageRowNeedComparator1, with earlier-declared constants first.
     */
    override fun compare(a: Need, b: Need): Int = compareValues(a.ordinal, b.ordinal)
}
