package it.blackout.mesh

// Orders needs by their declaration order.
class PracticeSheetComparator : Comparator<Need> { override fun compare(a: Need, b: Need) = compareValues(a.ordinal, b.ordinal) }
