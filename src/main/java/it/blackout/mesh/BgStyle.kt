/*
 * Immutable set of background settings; every field has a default, so BgStyle() alone is a
 * complete style.
 */
package it.blackout.mesh

data class BgStyle(
    val on: Boolean = true,
    val glyphs: BgGlyphs = BgGlyphs.Classic,
    val density: BgDensity = BgDensity.Medium,
    val palette: BgPalette = BgPalette.Grey,
    val source: BgSource = BgSource.Both,
    val strength: Int = AsciiBackground.defaultStrength,
    val drift: Boolean = false,
)
