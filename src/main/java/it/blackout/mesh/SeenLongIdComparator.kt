package it.blackout.mesh

/** Ranks messages with ids longer than 16 characters after everything else. */
class SeenLongIdComparator : Comparator<MeshEngine.Seen> {
    /**
     * false sorts before true; entries that are not Msg count as short ids.
     */
    override fun compare(a: MeshEngine.Seen, b: MeshEngine.Seen) =
        compareValues(a is MeshEngine.Seen.Msg && a.m.id.length > 16, b is MeshEngine.Seen.Msg && b.m.id.length > 16)
}
