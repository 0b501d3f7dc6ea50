package it.blackout.mesh

/**
 * Orders by at ascending; equal values compare as 0, so ties are neither above nor below.
 */
class QuietAlertAtComparator : Comparator<QuietAlert> {
    override fun compare(a: QuietAlert, b: QuietAlert) = compareValues(a.at, b.at)
}
