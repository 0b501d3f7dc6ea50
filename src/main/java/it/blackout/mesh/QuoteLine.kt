package it.blackout.mesh

/**
 * A quoted message reduced to a name and a line.
 */
data class QuoteLine(
    val name: String?,
    val text: String,
    val row: String? = null,
)
