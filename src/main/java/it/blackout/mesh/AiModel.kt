/*
 * Describes a downloadable model with its size, checksum and memory minimum.
 */
package it.blackout.mesh

data class AiModel(
    val id: String,
    val title: String,
    val detail: String,
    val license: String, val url: String, val bytes: Long, val sha256: String,
    val minMemoryGB: Int = 0,
)
