package it.blackout.mesh

/** A place shared by [by] at [ts]. */
internal data class Shared(val place: Place, val by: String, val ts: Long, val id: String) {
    /**
     * Not a constructor property, so not part of equals, hashCode or copy.
     */
    val old get() = Place.freshness(ts) == Freshness.OLD
}
