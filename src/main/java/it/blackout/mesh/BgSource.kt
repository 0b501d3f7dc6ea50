package it.blackout.mesh

// Which ambient signal drives the cloud field.
enum class BgSource(val label: String) { Clouds("Clouds"), Streak("Light streak"), Both("Both") }
