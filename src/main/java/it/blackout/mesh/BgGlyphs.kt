/*
 * Defines backdrop glyph ramps: each has a display label and from five to ten strings, starting
 * blank.
 */
package it.blackout.mesh

/** Backdrop glyph ramps (low→dense). */
enum class BgGlyphs(val label: String, val levels: List<String>) {
    Classic("Classic", listOf(" ", ".", ":", "-", "=", "+", "*", "#", "%", "@")),
    Blocks("Blocks", listOf(" ", "░", "▒", "▓", "█")),
    Marks("DarkProof", listOf(" ", "·", ":", "•", "/\\", "DP")),
    /**
     * Every level after the blank one is the same two-character "01" string.
     */
    Binary("Binary", listOf(" ", "01", "01", "01", "01", "01"))
}
