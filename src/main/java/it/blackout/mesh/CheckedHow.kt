package it.blackout.mesh

/** How a mark was made: by emoji, or in person. */
enum class CheckedHow { EMOJI, IN_PERSON }
