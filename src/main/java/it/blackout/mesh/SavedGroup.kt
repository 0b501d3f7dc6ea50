package it.blackout.mesh

/** A group saved on this phone: its name, code and pins. */
data class SavedGroup(val name: String, val code: String, val pins: String = "")
