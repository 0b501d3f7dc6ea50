package it.blackout.mesh

/** A map pin: a titled spot with its timestamp, plus how it's drawn. */
data class Pin(val title: String, val spot: Spot, val ts: Long, val color: String, val icon: Int? = null, val help: Boolean = false)
