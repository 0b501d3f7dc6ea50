/*
 * Choices for how tightly the background characters are packed.
 */
package it.blackout.mesh

enum class BgDensity(val label: String, val cell: Float) {
    Fine("Fine", 8f), Medium("Medium", 11f), Coarse("Coarse", 14f),
}
