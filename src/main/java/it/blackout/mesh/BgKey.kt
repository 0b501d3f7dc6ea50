package it.blackout.mesh

/** The cache identity for a BgField — rebuilt when it changes. */
data class BgKey(
    val w: Int,
    val h: Int,
    val scale: Float,
    val glyphs: BgGlyphs,
    val density: BgDensity,
    val palette: BgPalette,
    val source: BgSource,
    val wide: Boolean,
    val focusL: Float,
    val focusR: Float
)
