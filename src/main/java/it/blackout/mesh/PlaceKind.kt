package it.blackout.mesh

/**
 * raw is the label that Place.of matches as a text prefix.
 */
enum class PlaceKind(val raw: String) {
    WATER("💧 Water"), SHELTER("🏠 Shelter"), CHARGING("🔌 Charging"), MEDICAL("🏥 Medical");
    /** The label without its icon: the word after the first space. */
    val word: String get() = raw.substringAfter(" ")
}
